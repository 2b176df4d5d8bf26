/*
 * Handles two broadcast actions. The first writes a URL and two refresh flags from intent extras
 * into the main shared preferences, then announces the change with a broadcast. The second drops
 * this app's admin and device-owner status, asks the main activity to finish, and opens the system
 * uninstall screen for this package. Actions are matched by exact string in onReceive, and any
 * other action is ignored.
 */
package eu.dranovo.kioskbrowser

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

class SettingsReceiver : BroadcastReceiver() {
    companion object {
        val TAG = SettingsReceiver::class.java.simpleName
        val ACTION_CHANGE_SETTINGS = "eu.dranovo.kioskbrowser.action.CHANGE_SETTINGS"
        val ACTION_DISABLE_DEV_OWNER = "eu.dranovo.kioskconfigurator.action.DISABLE_DEV_OWNER"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(TAG, "tst settings .. received:"+intent)
        if(intent?.action == ACTION_CHANGE_SETTINGS) {
            changeSettings(context!!, intent)
        } else if(intent?.action == ACTION_DISABLE_DEV_OWNER) {
            disableDevOwner(context!!)
        }
    }

    private fun changeSettings(c: Context, i: Intent?) {
        Log.d(TAG, "received settings change request: "+i)

        val edit = c.getSharedPreferences(MainActivity.PREFS_MAIN, Context.MODE_PRIVATE).edit()

        // Only keys present as extras are written, so settings missing from the intent keep their
        // stored values; an extra holding no string value stores a null URL.
        if(i?.hasExtra(MainActivity.KEY_URL) ?: false) {
            val url = if(i != null) i.getStringExtra(MainActivity.KEY_URL) else null
            Log.d(TAG, "tst settings "+url)
            edit.putString(MainActivity.KEY_URL, url)
            edit.commit()
        }

        if(i?.hasExtra(MainActivity.KEY_ALLOW_REFRESH) ?: false) {
            // Only the exact string "true" sets the flag, so "TRUE", "1" or a non-string extra all
            // store false.
            val allowRefresh = i?.getStringExtra(MainActivity.KEY_ALLOW_REFRESH) == "true"
            edit.putBoolean(MainActivity.KEY_ALLOW_REFRESH, allowRefresh)
            edit.commit()
            Log.d(TAG, "tst settings "+allowRefresh)
        }

        if(i?.hasExtra(MainActivity.KEY_REFRESH_STARTUP_URL) ?: false) {
            val refreshStartUpUrl = i?.getStringExtra(MainActivity.KEY_REFRESH_STARTUP_URL) == "true"
            edit.putBoolean(MainActivity.KEY_REFRESH_STARTUP_URL, refreshStartUpUrl)
            edit.commit()
            Log.d(TAG, "settings "+refreshStartUpUrl)
        }
        // Sent even when no extra matched, so listeners are notified on every request.
        c.sendBroadcast(Intent(MainActivity.ACTION_SETTINGS_CHANGED))
    }

    private fun disableDevOwner(c: Context) {
        try {
            // The component names DevAdminReceiver under this app's own package name.
            val compName = ComponentName(c.packageName, c.packageName+".DevAdminReceiver")
            val dpm = c.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

            // Each step has its own catch, so an exception in one still lets the later steps run.
            try {
                dpm.removeActiveAdmin(compName)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                dpm.clearDeviceOwnerApp(c.packageName);
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                c.sendBroadcast(Intent(MainActivity.ACTION_FINISH))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val intent: Intent = Intent(Intent.ACTION_DELETE)
            intent.setData(Uri.parse("package:"+c.packageName))
            // This flag is needed to start an activity from a receiver's context, which is not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            c.startActivity(intent)

            Log.d(TAG, "tst kiosk...launching delete activity")

        }catch(e: Exception) {
            e.printStackTrace()
        }
    }
}
