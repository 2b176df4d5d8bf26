package eu.dranovo.kioskbrowser

import android.app.admin.DeviceAdminReceiver

/**
 * The app's device-admin receiver; as device owner the app may use lock task mode.
 */
class DevAdminReceiver : DeviceAdminReceiver()
