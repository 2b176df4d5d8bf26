/*
 * Hosts a full-screen WebView kiosk that loads a configured URL. It pins itself with lock task
 * mode when the app is the device owner. Settings come from shared preferences on a fresh start
 * and from the saved-instance bundle on recreation. While the activity is resumed, a
 * permission-protected broadcast receiver listens for a settings change, which restarts the
 * activity, or a finish request, which unpins it and opens the uninstall prompt. File inputs in
 * pages go through onShowFileChooser, which stores the WebView callback in uploadCallback;
 * onActivityResult later answers that callback exactly once and clears it.
 */
package eu.dranovo.kioskbrowser

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.annotation.RequiresApi
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    // The KEY_URL, KEY_ALLOW_REFRESH and KEY_REFRESH_STARTUP_URL keys are shared by the PREFS_MAIN
    // preferences and the saved-instance bundle. KEY_ORIENTATION is not read in this class.
    companion object {
        const val TAG = "MainKioskActivity"
        val ACTION_SETTINGS_CHANGED = "eu.dranovo.kioskbrowser.action.SETTINGS_CHANGED"
        val ACTION_FINISH = "eu.dranovo.kioskbrowser.action.FINISH"

        val KEY_URL = "key.URL"
        val KEY_ALLOW_REFRESH = "key.ALLOW_REFRESH"
        val KEY_REFRESH_STARTUP_URL = "key.REFRESH_STARTUP_URL"

        val KEY_ORIENTATION = "key.ORIENTATION"

        val PREFS_MAIN = "prefs_main"

        /**
         * Request code that ties the file chooser launched in onShowFileChooser to its result in
         * onActivityResult.
         */
        val CODE_FILECHOOSER_RESULT = 6661
    }

    // default values, if settings are not (yet?) initialized
    private var refreshToInitialUrl = false
    private var initialUrl = "https://www.google.sk"
    // The page shown now, kept up to date by onPageStarted. Swipe refresh reloads it unless
    // refreshToInitialUrl is set.
    private var currentUrl = initialUrl
    private var allowRefresh = true

    // Pending WebView file-chooser callback. It is non-null only between onShowFileChooser and the
    // matching onActivityResult.
    private var uploadCallback: ValueCallback<Array<Uri>>? = null;

    // Main-thread handler that holds delayed lock-task retries, so onPause can drop them all at
    // once.
    private val lockTaskRetry = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // init our data with data from savedInstanceState
        if (savedInstanceState != null) {
            loadFromSavedInstance(savedInstanceState)
        } else {
            loadSettings()
        }

        initWebView()
    }


    // The bundle keys match what loadFromSavedInstance reads back.
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)

        try {
            outState?.putString(KEY_URL, currentUrl)
            outState?.putBoolean(KEY_ALLOW_REFRESH, allowRefresh)
            outState?.putBoolean(KEY_REFRESH_STARTUP_URL, refreshToInitialUrl)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()

        // Only senders that hold the named permission can deliver these two actions. The receiver
        // is registered only between onResume and onPause.
        registerReceiver(receiver, IntentFilter().apply {
            addAction(ACTION_SETTINGS_CHANGED)
            addAction(ACTION_FINISH)
        }, "eu.dranovo.kioskbrowser.permission.CONTROL_KIOSK", null)

        tryToStartLockTask()

        // giveStoragePermission needs API 23, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            giveStoragePermission()
        }
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(receiver)
        // Cancels any pending tryToStartLockTask retry, so retries never run while the activity is
        // paused.
        lockTaskRetry.removeCallbacksAndMessages(null)
    }

    private val receiver = object : android.content.BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // Settings change: reloads preferences, leaves lock task, then finishes and relaunches
            // the same intent. The new instance has no saved state, so onCreate reads the new
            // settings.
            if (intent?.action == ACTION_SETTINGS_CHANGED) {
                loadSettings()

                currentUrl = initialUrl

                try {
                    stopLockTask()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // finish() comes before startActivity so that a fresh instance replaces this one.
                finish()
                startActivity(getIntent())

            } else if (intent?.action == ACTION_FINISH) {
                // Finish request: unpins the task so the system uninstall dialog for this package
                // can appear, then closes the kiosk even if that launch throws.
                try {
                    stopLockTask()
                    val intent = Intent(Intent.ACTION_DELETE)
                    intent.setData(Uri.parse("package:$packageName"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                finish()
            }
        }
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Reapplies immersive mode every time the window regains focus, for example after a
            // dialog or the file chooser closes.
            enableFullscreen()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // disable back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "received files onActivityResult: $resultCode");
        if (requestCode == CODE_FILECHOOSER_RESULT && resultCode == Activity.RESULT_OK) {
            // Multiple selections arrive in clipData. For example, three picked files give a
            // three-element Uri array. A single pick arrives in data.data.
            if (data?.clipData != null) {
                // multiple files
                val list: MutableList<Uri> = mutableListOf()
                var i = 0
                while (i < data.clipData!!.itemCount) {
                    val item = data.clipData!!.getItemAt(i)
                    list.add(item.uri)
                    i++
                }
                uploadCallback?.onReceiveValue(list.toTypedArray())
                Toast.makeText(this, "received multiple: ${list.size}", Toast.LENGTH_LONG).show()
                Log.d(TAG, "received files multiple: ${list.size}")
            } else if (data?.data != null) {
                // single file
                uploadCallback?.onReceiveValue(arrayOf(data.data!!))
                Log.d(TAG, "received files one: ${data.data}")
            } else {
                // An OK result that carries no Uri still answers the callback with null, so the
                // page is not left waiting.
                Log.d(TAG, "received files none?");
                uploadCallback?.onReceiveValue(null)
            }

            // Clearing the field after answering keeps each callback from being answered twice.
            uploadCallback = null
        } else if (requestCode == CODE_FILECHOOSER_RESULT) {
            // cancelled: the page waits for an answer before its file input opens again
            uploadCallback?.onReceiveValue(null)
            uploadCallback = null
        }
    }


    private fun enableFullscreen() {
        // The listener reapplies the same flags whenever the system bars change visibility, so
        // bars revealed by a swipe get hidden again.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        window.decorView.setOnSystemUiVisibilityChangeListener {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }


    private fun initWebView() {
        this.webView.webViewClient = object : WebViewClient() {
            // Ends the pull-to-refresh spinner started by the swipe listener.
            override fun onPageFinished(v: WebView?, url: String?) {
                super.onPageFinished(v, url)
                swipeRefreshLayout.isRefreshing = false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Tracks every navigation, including redirects, so swipe refresh and
                // onSaveInstanceState use the latest URL.
                currentUrl = url ?: currentUrl
            }
        }

        this.webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {

                // An older chooser that was never answered gets null first, so the WebView does
                // not keep waiting on it.
                uploadCallback?.onReceiveValue(null);
                uploadCallback = null

                uploadCallback = filePathCallback;
                try {
                    // try with start activity
                    if (fileChooserParams != null) {
                        // createIntent builds a picker intent from the page's accept types.
                        // Multiple mode also needs EXTRA_ALLOW_MULTIPLE so that onActivityResult
                        // can receive clipData.
                        val intent = fileChooserParams.createIntent()
                        if (fileChooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        }
                        startActivityForResult(intent, CODE_FILECHOOSER_RESULT)
                    } else {
                        // fallback to intent set by hand
                        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            setType("*/*")
                        }
                        startActivityForResult(
                                Intent.createChooser(intent, "Select files"),
                                CODE_FILECHOOSER_RESULT)
                    }

                } catch (e: android.content.ActivityNotFoundException) {
                    val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        setType("*/*")
                    }

                    if (fileChooserParams != null) {
                        if (fileChooserParams.acceptTypes.isNotEmpty()) {
                            if (fileChooserParams.acceptTypes.size == 1) {
                                Log.d(TAG, "received file: mime=" + fileChooserParams.acceptTypes.get(0))
                                intent.setType(fileChooserParams.acceptTypes.get(0))
                            } else {
                                intent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.acceptTypes)
                            }
                        }
                        if (fileChooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        }
                    }

                    startActivityForResult(
                            Intent.createChooser(intent, "Select files"),
                            CODE_FILECHOOSER_RESULT)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Returning true tells the WebView that the app owns the callback and will answer
                // it in onActivityResult.
                return true;
            }
        }

        // configure WebView
        val settings = this.webView.settings

        settings.allowContentAccess = true
        settings.setAllowFileAccess(true)
        settings.setAllowFileAccessFromFileURLs(true)
        settings.setAllowUniversalAccessFromFileURLs(true)

        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.setAppCacheEnabled(true)

        settings.setGeolocationEnabled(true)

        settings.blockNetworkImage = false
        settings.blockNetworkLoads = false

        settings.databaseEnabled = true

        settings.loadsImagesAutomatically = true

        settings.javaScriptCanOpenWindowsAutomatically = true

        // load the web page from internet
        this.webView.loadUrl(this.currentUrl)

        // swipe refresh reloads either the startup url or the current page
        swipeRefreshLayout.setOnRefreshListener {
            // With refreshToInitialUrl true, pulling down always returns to the startup page.
            // Otherwise it reloads whatever page is current.
            if (refreshToInitialUrl) {
                this.webView.loadUrl(this.initialUrl)

            } else {
                this.webView.loadUrl(this.currentUrl)
            }
        }
        // When refresh is disabled, the swipe gesture does nothing at all.
        swipeRefreshLayout.isEnabled = allowRefresh
    }

    override fun onBackPressed() {}


    private fun loadFromSavedInstance(savedInstanceState: Bundle?) {
        // The startup URL always comes from preferences, because the bundle's KEY_URL entry holds
        // the current page rather than the startup page.
        val prefs = getSharedPreferences(PREFS_MAIN, Context.MODE_PRIVATE)

        // startup url should be still from settings
        initialUrl = prefs.getString(KEY_URL, initialUrl)

        // we got more recent data from the saved instance
        currentUrl = savedInstanceState?.getString(KEY_URL, currentUrl) ?: currentUrl
        // The bundle parameter is nullable, so each read falls back to the field's existing value.
        allowRefresh = savedInstanceState?.getBoolean(KEY_ALLOW_REFRESH, allowRefresh) ?: allowRefresh
        refreshToInitialUrl = savedInstanceState?.getBoolean(KEY_REFRESH_STARTUP_URL, refreshToInitialUrl)
                ?: refreshToInitialUrl
    }


    private fun loadSettings() {
        val prefs = getSharedPreferences(PREFS_MAIN, Context.MODE_PRIVATE)
        initialUrl = prefs.getString(KEY_URL, initialUrl)
        // Every settings load restarts navigation at the configured startup page.
        currentUrl = initialUrl

        allowRefresh = prefs.getBoolean(KEY_ALLOW_REFRESH, allowRefresh)
        refreshToInitialUrl = prefs.getBoolean(KEY_REFRESH_STARTUP_URL, refreshToInitialUrl)
    }


    /**
     * Grants android.permission.READ_EXTERNAL_STORAGE to this app when it is the device owner
     */
    @RequiresApi(23)
    private fun giveStoragePermission() {
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

        // setPermissionGrantState is only allowed for a device owner or profile owner. Otherwise
        // nothing is granted.
        if(dpm.isDeviceOwnerApp(packageName)) {
            dpm.setPermissionGrantState(
                    ComponentName(this, DevAdminReceiver::class.java),
                    packageName,
                    "android.permission.READ_EXTERNAL_STORAGE",
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            )
        }
    }

    private fun tryToStartLockTask() {
        Log.d(TAG, "trying to start locktask ")
        try {
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

            // Only a device owner can allow-list its own package for lock task. Without that, a
            // toast explains that pinning is not permitted.
            if (dpm.isDeviceOwnerApp(packageName)) {
                if (!dpm.isLockTaskPermitted(packageName)) {
                    dpm.setLockTaskPackages(ComponentName(this, DevAdminReceiver::class.java), arrayOf(packageName))
                }

                // Pins the activity. If this or any call above throws, the catch schedules another
                // attempt in two seconds, and it keeps retrying until one succeeds or onPause
                // cancels it.
                startLockTask()

            } else {
                Toast.makeText(this, getString(R.string.err_locktask_not_permitted), Toast.LENGTH_LONG).show()
            }

        } catch (e: Exception) {
            // try again in a while
            lockTaskRetry.postDelayed(object : Runnable {
                override fun run() {
                    tryToStartLockTask()
                }
            }, 2000)
        }
    }
}
