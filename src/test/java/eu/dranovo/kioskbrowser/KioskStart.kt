/*
 * System properties decide whether DevAdminReceiver is device owner and which settings a change
 * broadcast carries. Those settings are saved through SettingsReceiver before the activity starts,
 * so MainActivity reads them from preferences as on a device.
 */
package eu.dranovo.kioskbrowser

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start: runs the kiosk in Robolectric, its Android host here (`mvn -q test -Dtest=KioskStart`).
 * It does the device's part (device owner, the configurator's broadcast), launches MainActivity
 * through the launcher intent and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner::class)
class KioskStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Only the exact string "true" makes the app owner. Otherwise the launch shows the
        // not-permitted toast and stays unlocked.
        if (System.getProperty("kiosk.owner") == "true") {
            shadowOf(app.getSystemService(DevicePolicyManager::class.java))
                    .setDeviceOwner(ComponentName(app, DevAdminReceiver::class.java))
        }
        // filterKeys drops unset properties, so only the settings given are sent and saved values
        // for the rest are kept.
        val extras = mapOf("kiosk.url" to MainActivity.KEY_URL, "kiosk.allowRefresh" to MainActivity.KEY_ALLOW_REFRESH,
                "kiosk.refreshStartupUrl" to MainActivity.KEY_REFRESH_STARTUP_URL).filterKeys { System.getProperty(it) != null }
        if (extras.isNotEmpty()) {
            val intent = Intent(SettingsReceiver.ACTION_CHANGE_SETTINGS)
            // Values go in as strings; SettingsReceiver treats anything but "true" as false.
            extras.forEach { (property, key) -> intent.putExtra(key, System.getProperty(property)) }
            app.sendBroadcast(intent)
            // Idling lets the receiver save the settings before the launch below reads them.
            shadowOf(Looper.getMainLooper()).idle()
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java,
                app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // Any state other than NONE, pinned as well as locked, prints as on.
        val locked = app.getSystemService(ActivityManager::class.java).lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
        println("url: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        println("swipe to refresh: " + if (activity.findViewById<View>(R.id.swipeRefreshLayout).isEnabled) "enabled" else "disabled")
        println("lock task mode: " + if (locked) "on" else "off")
        // Prints null if no toast was shown.
        println("last toast: " + ShadowToast.getTextOfLatestToast())
    }
}
