/*
 * Drives MainActivity, SettingsReceiver and the config provider under Robolectric and checks what
 * a kiosk device shows and does. Most tests first commit the preferences the activity reads,
 * optionally make DevAdminReceiver device owner, and only then launch, because the activity acts
 * on both at start. Helpers call the WebView's installed clients directly to fake page loads and
 * file inputs. After each broadcast the main looper is idled so that receivers have run before the
 * assertions. File-chooser answers collect in one list per test instance.
 */
package eu.dranovo.kioskbrowser

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DeviceAdminInfo
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class KioskBrowserTest {
    /**
     * Getters rather than stored values, so each access resolves against the application of the
     * test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file MainActivity reads; values written here reach the activity only if
     * committed before launch().
     */
    private val prefs get() = app.getSharedPreferences(MainActivity.PREFS_MAIN, Context.MODE_PRIVATE)
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)
    private val lockTaskState get() = app.getSystemService(ActivityManager::class.java).lockTaskModeState
    /**
     * The component that tests make device owner; MainActivity's lock task and permission grant
     * depend on it being owner.
     */
    private val admin get() = ComponentName(app, DevAdminReceiver::class.java)

    /**
     * Starts MainActivity through the package's launch intent, as the home screen would, and runs
     * it to the visible state. The controller is returned so that a test can recreate the
     * activity.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    private fun webView(activity: Activity) = activity.findViewById<WebView>(R.id.webView)

    private fun swipe(activity: Activity) = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)

    /**
     * Fakes the start of navigation by calling the activity's own WebViewClient, so the activity
     * takes url as its current page without any real load.
     */
    private fun openPage(activity: Activity, url: String) =
            shadowOf(webView(activity)).webViewClient.onPageStarted(webView(activity), url, null)

    // what a pull on the layout does once it is let go
    private fun pull(activity: Activity) {
        // The listener sits in a private field with no getter, so reflection reads it. Calling
        // onRefresh directly skips the gesture and also ignores whether the layout is enabled.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe(activity)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // Robolectric delivers broadcasts through the main looper; without idling, the receivers
        // would not yet have run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun launcherShowsSavedStartUrlFullScreenAndIgnoresBack() {
        // commit() writes synchronously, so the start URL is saved before the activity reads it in
        // setup().
        prefs.edit().putString(MainActivity.KEY_URL, START).commit()
        val activity = launch().get()

        assertEquals(START, shadowOf(webView(activity)).lastLoadedUrl)
        with(webView(activity).settings) { assertTrue(javaScriptEnabled && domStorageEnabled && allowFileAccess) }
        activity.onWindowFocusChanged(true)
        // Only the three immersive bits are masked out and compared, so other visibility flags
        // don't affect the check.
        val immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        assertEquals(immersive, activity.window.decorView.systemUiVisibility and immersive)
        // The back key must be reported as handled, and onBackPressed must not finish the
        // activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    // lock task and the storage permission

    @Test
    fun deviceOwnerPermitsItsPackageAndStartsLockTask() {
        // Ownership has to be set before launch, since the activity checks it while starting.
        shadowOf(dpm).setDeviceOwner(admin)
        launch()
        assertTrue(dpm.isLockTaskPermitted(app.packageName))
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState)
    }

    @Test
    fun deviceOwnerGrantsItselfStorageReading() {
        shadowOf(dpm).setDeviceOwner(admin)
        launch()
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                dpm.getPermissionGrantState(admin, app.packageName, Manifest.permission.READ_EXTERNAL_STORAGE))
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
    }

    @Test
    fun withoutDeviceOwnerItToastsAndNeitherLocksNorGrants() {
        launch()
        // Without ownership, a toast explains the failure instead of an exception ending the
        // launch.
        assertEquals(app.getString(R.string.err_locktask_not_permitted), ShadowToast.getTextOfLatestToast())
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState)
        assertEquals(PackageManager.PERMISSION_DENIED, app.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
    }

    // the device's side that Robolectric leaves out: a lock task set-up that fails once, and clearing the owner
    @Implements(DevicePolicyManager::class)
    class TestDevicePolicyManager : ShadowDevicePolicyManager() {
        /**
         * Static because Robolectric instantiates the shadow itself. These values outlive a single
         * test, so each test that uses them sets them first.
         */
        companion object {
            var lockTaskFailures = 0
            var clearedOwner: String? = null
        }

        @Implementation
        override fun setLockTaskPackages(admin: ComponentName, packages: Array<String>) {
            // Post-decrement: with 1, the first call sees 1 > 0, throws and leaves 0; the next
            // call sees 0 and delegates, so exactly one call fails.
            if (lockTaskFailures-- > 0) throw IllegalStateException("lock task packages not set")
            super.setLockTaskPackages(admin, packages)
        }

        @Implementation
        fun clearDeviceOwnerApp(packageName: String) {
            // Only records the package, so the test can check which app gave up ownership.
            clearedOwner = packageName
        }
    }

    @Test
    @Config(shadows = [TestDevicePolicyManager::class])
    fun failedLockTaskIsTriedAgainTwoSecondsLater() {
        TestDevicePolicyManager.lockTaskFailures = 1
        shadowOf(dpm).setDeviceOwner(admin)
        launch()
        // After 1900 ms of the retry delay the kiosk is still unlocked; another 100 ms brings it
        // to 2000 ms and the second attempt locks. The delay must therefore lie in (1900, 2000]
        // ms.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState)
    }

    // swipe to refresh

    @Test
    fun pullReloadsCurrentPageOrStartUrlAndPageFinishStopsSpinner() {
        prefs.edit().putString(MainActivity.KEY_URL, START).putBoolean(MainActivity.KEY_ALLOW_REFRESH, true).commit()
        val current = launch().get()
        openPage(current, PAGE)
        // Set by hand so that onPageFinished visibly turning the spinner off can be asserted.
        swipe(current).isRefreshing = true
        pull(current)
        // KEY_REFRESH_STARTUP_URL is unset here, so a pull reloads the page last started, not
        // START.
        assertEquals(PAGE, shadowOf(webView(current)).lastLoadedUrl)
        shadowOf(webView(current)).webViewClient.onPageFinished(webView(current), PAGE)
        assertFalse(swipe(current).isRefreshing)

        // The preferences still hold START and the refresh permission from above; only the refresh
        // target changes, for a new launch.
        prefs.edit().putBoolean(MainActivity.KEY_REFRESH_STARTUP_URL, true).commit()
        val start = launch().get()
        openPage(start, PAGE)
        pull(start)
        assertEquals(START, shadowOf(webView(start)).lastLoadedUrl)
    }

    @Test
    fun refreshIsEnabledOnlyWhenAllowed() {
        prefs.edit().putBoolean(MainActivity.KEY_ALLOW_REFRESH, true).commit()
        assertTrue(swipe(launch().get()).isEnabled)
        prefs.edit().putBoolean(MainActivity.KEY_ALLOW_REFRESH, false).commit()
        // Saved as false, the layout is disabled; a pull gesture could then not fire.
        assertFalse(swipe(launch().get()).isEnabled)
    }

    // file upload

    private class Params(private val mode: Int, private val types: Array<String>, private val found: Boolean = true)
        : WebChromeClient.FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        /**
         * With found = false, creating the intent throws ActivityNotFoundException; the test
         * expects the activity to fall back to an ACTION_CHOOSER intent.
         */
        override fun createIntent() = if (found) Intent(Intent.ACTION_GET_CONTENT) else throw ActivityNotFoundException()
    }

    /**
     * Each answer the activity hands to the page's callback, in order. A null entry means no file
     * was chosen.
     */
    private val received = mutableListOf<Array<Uri>?>()

    private fun choose(activity: Activity, params: Params): Intent {
        shadowOf(webView(activity)).webChromeClient.onShowFileChooser(webView(activity),
                ValueCallback { received.add(it) }, params)
        // The code is asserted so that receiveResult sends the answer back under
        // CODE_FILECHOOSER_RESULT, the code the activity matches.
        return shadowOf(activity).nextStartedActivityForResult.let {
            assertEquals(MainActivity.CODE_FILECHOOSER_RESULT, it.requestCode)
            it.intent
        }
    }

    @Test
    fun fileInputOpensChooserAndGetsEveryChosenFile() {
        val activity = launch().get()
        val request = choose(activity, Params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, arrayOf("image/*")))
        // MODE_OPEN_MULTIPLE must become EXTRA_ALLOW_MULTIPLE = true on the request.
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        // newRawUri makes FILE_A the first item and addItem appends FILE_B, so a multiple pick
        // returns both through ClipData rather than data.
        val files = ClipData.newRawUri("", FILE_A).apply { addItem(ClipData.Item(FILE_B)) }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = files })
        assertArrayEquals(arrayOf(FILE_A, FILE_B), received.single())
    }

    @Test
    fun chooserResultHandsBackOneFileOrNothing() {
        val activity = launch().get()
        val one = choose(activity, Params(WebChromeClient.FileChooserParams.MODE_OPEN, arrayOf()))
        // A single-file input leaves the multiple extra off entirely.
        assertFalse(one.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE))
        shadowOf(activity).receiveResult(one, Activity.RESULT_OK, Intent().setData(FILE_A))
        assertArrayEquals(arrayOf(FILE_A), received.single())

        val cancelled = choose(activity, Params(WebChromeClient.FileChooserParams.MODE_OPEN, arrayOf()))
        shadowOf(activity).receiveResult(cancelled, Activity.RESULT_CANCELED, Intent().setData(FILE_B))
        // drop(1) skips the first answer. A cancelled result must hand back null even though its
        // intent carries FILE_B.
        assertNull(received.drop(1).single())
    }

    @Test
    fun fallbackChooserCarriesAcceptedTypes() {
        val activity = launch().get()
        // The fallback wraps the real request in EXTRA_INTENT of an ACTION_CHOOSER intent; !!
        // fails the test if it is missing.
        fun fallback(params: Params) = choose(activity, params).let {
            assertEquals(Intent.ACTION_CHOOSER, it.action)
            it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        }
        val several = fallback(Params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, arrayOf("image/png", "text/plain"), false))
        assertArrayEquals(arrayOf("image/png", "text/plain"), several.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(several.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // With one accepted type, the type is set on the inner intent itself. Several types go
        // into EXTRA_MIME_TYPES instead.
        assertEquals("image/png", fallback(Params(WebChromeClient.FileChooserParams.MODE_OPEN, arrayOf("image/png"), false)).type)
    }

    // re-creation

    @Test
    fun recreatedActivityShowsSamePageAndFlagsWithStartUrlFromSettings() {
        prefs.edit().putString(MainActivity.KEY_URL, START).putBoolean(MainActivity.KEY_ALLOW_REFRESH, false)
                .putBoolean(MainActivity.KEY_REFRESH_STARTUP_URL, true).commit()
        val controller = launch()
        openPage(controller.get(), PAGE)
        // Changed after the first launch, so the test can tell which values come from saved state
        // and which come from preferences.
        prefs.edit().putString(MainActivity.KEY_URL, NEW_START).putBoolean(MainActivity.KEY_ALLOW_REFRESH, true)
                .putBoolean(MainActivity.KEY_REFRESH_STARTUP_URL, false).commit()

        val activity = controller.recreate().get()
        // Recreation shows the page open before, not either start URL.
        assertEquals(PAGE, shadowOf(webView(activity)).lastLoadedUrl)
        // Refresh stays disabled as at first launch, though the preferences now allow it.
        assertFalse(swipe(activity).isEnabled)
        // pull() bypasses isEnabled. Keeping refreshStartupUrl = true from the first launch makes
        // it load the start URL, and that URL is read anew as NEW_START.
        pull(activity)
        assertEquals(NEW_START, shadowOf(webView(activity)).lastLoadedUrl)
    }

    // remote settings and release

    @Test
    fun changedSettingsAreSavedAndRestartTheKioskOnTheNewUrl() {
        shadowOf(dpm).setDeviceOwner(admin)
        val activity = launch().get()
        // Booleans arrive as strings, as they would from a command-line broadcast; only "true"
        // turns one on.
        broadcast(Intent(SettingsReceiver.ACTION_CHANGE_SETTINGS).putExtra(MainActivity.KEY_URL, NEW_START)
                .putExtra(MainActivity.KEY_ALLOW_REFRESH, "true").putExtra(MainActivity.KEY_REFRESH_STARTUP_URL, "true"))

        assertEquals(NEW_START, prefs.getString(MainActivity.KEY_URL, null))
        assertTrue(prefs.getBoolean(MainActivity.KEY_ALLOW_REFRESH, false))
        assertTrue(prefs.getBoolean(MainActivity.KEY_REFRESH_STARTUP_URL, false))
        assertTrue(activity.isFinishing)
        // Lock task is stopped before finishing, or the restart would stay pinned to the old task.
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState)
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, MainActivity::class.java), restart.component)
        // Builds the restart from the exact intent the receiver started, to show it carries the
        // new settings through preferences.
        val restarted = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        assertEquals(NEW_START, shadowOf(webView(restarted)).lastLoadedUrl)
    }

    @Test
    fun changeSettingsKeepsKeysItLacksAndTakesAnythingButTrueAsFalse() {
        prefs.edit().putString(MainActivity.KEY_URL, START).putBoolean(MainActivity.KEY_ALLOW_REFRESH, true)
                .putBoolean(MainActivity.KEY_REFRESH_STARTUP_URL, true).commit()
        broadcast(Intent(SettingsReceiver.ACTION_CHANGE_SETTINGS).putExtra(MainActivity.KEY_ALLOW_REFRESH, "yes"))
        assertEquals(START, prefs.getString(MainActivity.KEY_URL, null))
        assertFalse(prefs.getBoolean(MainActivity.KEY_ALLOW_REFRESH, true))
        assertTrue(prefs.getBoolean(MainActivity.KEY_REFRESH_STARTUP_URL, false))
    }

    @Test
    @Config(shadows = [TestDevicePolicyManager::class])
    fun disableDevOwnerReleasesTheDeviceAndOpensUninstall() {
        TestDevicePolicyManager.clearedOwner = null
        shadowOf(dpm).setDeviceOwner(admin)
        val activity = launch().get()
        val otherApp = PackageInfo().apply { packageName = "eu.example.other"; applicationInfo = ApplicationInfo() }
        shadowOf(app.packageManager).installPackage(otherApp)
        // Sent from another package's context; the activity must ignore ACTION_FINISH from anyone
        // but its own app.
        app.createPackageContext(otherApp.packageName, 0).sendBroadcast(Intent(MainActivity.ACTION_FINISH))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)

        broadcast(Intent(SettingsReceiver.ACTION_DISABLE_DEV_OWNER))

        // Admin is removed and ownership cleared before the activity finishes and unlocks.
        assertFalse(dpm.isAdminActive(admin))
        assertEquals(app.packageName, TestDevicePolicyManager.clearedOwner)
        assertTrue(activity.isFinishing)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState)
        // Drains every activity start queued so far, in order, until the queue returns null.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        // Two uninstall requests for this app's own package are expected among the started
        // activities.
        assertEquals(2, started.count { it.action == Intent.ACTION_DELETE && it.data == Uri.parse("package:" + app.packageName) })
    }

    // config provider

    // read as a client does: the usual loop, each column looked up by its name
    private fun queryRow() = app.contentResolver.query(PROVIDER, null, null, null, null)!!.use { cursor ->
        assertEquals(1, cursor.count)
        // Each step moves the cursor and maps every column name, looked up by
        // getColumnIndexOrThrow, to its string; it yields null after the last row.
        val rows = generateSequence {
            if (cursor.moveToNext()) cursor.columnNames.associateWith { cursor.getString(cursor.getColumnIndexOrThrow(it)) } else null
        }
        // take(2).single() fails on a second row without reading further. moveToFirst then checks
        // that the cursor can be rewound after the loop.
        rows.take(2).single().also { assertTrue(cursor.moveToFirst()) }
    }

    @Test
    fun providerReportsSavedSettingsInOneRow() {
        shadowOf(dpm).setDeviceOwner(admin)
        prefs.edit().putString(MainActivity.KEY_URL, START).putBoolean(MainActivity.KEY_ALLOW_REFRESH, true)
                .putString(MainActivity.KEY_ORIENTATION, "landscape").commit()
        // Booleans are reported as strings; refreshStartupUrl was never saved and reads as
        // "false".
        assertEquals(mapOf("isDevOwner" to "true", "url" to START, "allowRefresh" to "true",
                "refreshStartupUrl" to "false", "orientation" to "landscape"), queryRow())
    }

    @Test
    fun providerAnswersItsDefaultsWhenNothingIsSaved() {
        // Answered with no owner and empty preferences: refresh allowed, startup refresh off,
        // orientation "default".
        assertEquals(mapOf("isDevOwner" to "false", "url" to DEFAULT_START,
                "allowRefresh" to "true", "refreshStartupUrl" to "false", "orientation" to "default"), queryRow())
    }

    @Test
    fun providerStoresNothingAndAnswersItsFixedType() {
        val values = ContentValues().apply { put("url", PAGE) }
        // insert returns nothing to check; the later query shows nothing was stored.
        app.contentResolver.insert(PROVIDER, values)
        assertEquals(0, app.contentResolver.update(PROVIDER, values, null, null))
        assertEquals(0, app.contentResolver.delete(PROVIDER, null, null))
        assertEquals(DEFAULT_START, queryRow()["url"])
        // The type is fixed and does not depend on the URI or data.
        assertEquals("my custom type", app.contentResolver.getType(PROVIDER))
    }

    // device admin

    @Test
    fun devAdminReceiverIsTheAppsDeviceAdmin() {
        val found = app.packageManager.queryBroadcastReceivers(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
                .setPackage(app.packageName), PackageManager.GET_META_DATA).single()
        // The receiver must be guarded by BIND_DEVICE_ADMIN, and DeviceAdminInfo must parse its
        // meta-data without throwing.
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, found.activityInfo.permission)
        assertEquals(admin, DeviceAdminInfo(app, found).component)
    }

    companion object {
        /**
         * Must equal the activity's built-in start URL, which the provider reports when none is
         * saved.
         */
        const val DEFAULT_START = "https://www.google.sk"
        const val START = "https://start.example/"
        const val NEW_START = "https://new.example/"
        const val PAGE = "https://start.example/page"
        val FILE_A: Uri = Uri.parse("content://files/a")
        val FILE_B: Uri = Uri.parse("content://files/b")
        /**
         * Authority of the config provider. A query with no projection, selection or sort returns
         * its single row with all columns.
         */
        val PROVIDER: Uri = Uri.parse("content://eu.dranovo.kioskbrowser.config")
    }
}
