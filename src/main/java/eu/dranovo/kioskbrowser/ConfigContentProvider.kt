/*
 * Exposes the kiosk browser's saved settings to other apps as a read-only, single-row cursor.
 * query reads the device-owner status from DevicePolicyManager and four values from the
 * SharedPreferences file MainActivity writes. It wraps them in ConfigCursor, which serves every
 * column as a string. The cursor keeps only a position field, so callers must move onto the row
 * with moveToFirst, or moveToNext from the start, before reading. insert, update and delete change
 * no data.
 */
package eu.dranovo.kioskbrowser

import android.app.admin.DevicePolicyManager
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.CharArrayBuffer
import android.database.ContentObserver
import android.database.Cursor
import android.database.DataSetObserver
import android.net.Uri
import android.os.Bundle
import android.util.Log

class ConfigContentProvider : ContentProvider() {

    companion object {
        val TAG: String = "ConfigContentProv"
    }



    /**
     * Stores nothing from values. Every call returns the same built URI: the string
     * "eu.dranovo.kiosk" with the query parameter testparam=testparamvalue appended.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        Log.d(TAG, "nothing to add here")
        return Uri.parse("eu.dranovo.kiosk")
            .buildUpon()
            .appendQueryParameter("testparam", "testparamvalue")
            .build()
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {

        // Device-owner status is checked on each query, so the first column reflects the current
        // state rather than a stored setting.
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val isDevOwner = dpm.isDeviceOwnerApp(context.packageName)

        // Opens the preference file under MainActivity's constant name, so the provider and the
        // activity share the keys defined there.
        val prefs = context.getSharedPreferences(MainActivity.PREFS_MAIN, Context.MODE_PRIVATE)
        // These defaults apply when the key has never been saved; they are those MainActivity uses.
        val url = prefs.getString(MainActivity.KEY_URL, "https://www.google.sk")
        val allowRefresh = prefs.getBoolean(MainActivity.KEY_ALLOW_REFRESH, true)
        val refreshStartupUrl = prefs.getBoolean(MainActivity.KEY_REFRESH_STARTUP_URL, false)
        val orientation = prefs.getString(MainActivity.KEY_ORIENTATION, "default")

        // A new cursor is built on every query and holds the values read above, so later
        // preference changes do not reach a cursor already returned.
        return ConfigCursor(isDevOwner, url, allowRefresh, refreshStartupUrl, orientation)
    }

    // Single-row cursor that exposes the kiosk configuration as string columns
    private class ConfigCursor(val isDevOwner: Boolean, val url: String, val allowRefresh: Boolean,
                               val refreshStartupUrl: Boolean, val orientation: String) : Cursor
    {

        // The order here must match the indices handled in getString. getColumnIndex,
        // getColumnName and getColumnCount all read this array.
        val columns = arrayOf("isDevOwner", "url", "allowRefresh", "refreshStartupUrl", "orientation")

        // -1 before the row, 0 on it, 1 after it
        private var position = -1
        
        // Booleans are rendered as the text "true" or "false". An index outside 0..4 yields the
        // string "undefined index" rather than an exception. Position is not checked, so values
        // come back even before moveToFirst.
        override fun getString(columnIndex: Int): String {
            when(columnIndex) {
                0 -> return if (isDevOwner) "true" else "false"
                1 -> return url
                2 -> return if (allowRefresh) "true" else "false"
                3 -> return if (refreshStartupUrl) "true" else "false"
                4 -> return orientation
                else -> return "undefined index"
            }

        }

        override fun isNull(p0: Int): Boolean {
            return false
        }

        // Every column is reported as a string, and the numeric getters below return zero, so
        // clients must read values with getString and parse them.
        override fun getType(p0: Int): Int {
            return Cursor.FIELD_TYPE_STRING
        }

        override fun getBlob(p0: Int): ByteArray {
            return ByteArray(0)
        }

        // Unlike getString, an index outside the array throws ArrayIndexOutOfBoundsException here.
        override fun getColumnName(columnIndex: Int): String {
            return columns.get(columnIndex)
        }

        override fun getFloat(p0: Int): Float {
            return 0.0f
        }

        override fun setNotificationUri(p0: ContentResolver?, p1: Uri?) {
        }

        override fun isAfterLast(): Boolean {
            return position > 0
        }

        // Clamping keeps position within -1..1. Any target past the row lands at 1 (after last),
        // and any target before it lands at -1. For example, moveToPosition(5) sets 1 and returns
        // false. Only target 0 returns true.
        override fun moveToPosition(newPosition: Int): Boolean {
            position = newPosition.coerceIn(-1, 1)
            return position == 0
        }

        override fun isClosed(): Boolean {
            return false
        }

        override fun getExtras(): Bundle {
            return Bundle()
        }

        override fun unregisterDataSetObserver(p0: DataSetObserver?) {
        }

        override fun getShort(p0: Int): Short {
            return 0
        }

        override fun isLast(): Boolean {
            return true
        }

        override fun getPosition(): Int {
            return position
        }

        override fun unregisterContentObserver(p0: ContentObserver?) {

        }

        override fun registerDataSetObserver(p0: DataSetObserver?) {
        }

        // An unknown or null name gives -1 instead of throwing, because this delegates to
        // getColumnIndex, where indexOf returns -1.
        override fun getColumnIndexOrThrow(columnName: String?): Int {
            return getColumnIndex(columnName)
        }

        override fun copyStringToBuffer(p0: Int, p1: CharArrayBuffer?) {
        }

        override fun getColumnNames(): Array<String> {
            return columns
        }

        override fun requery(): Boolean {
            return false
        }

        override fun moveToPrevious(): Boolean {
            return false
        }

        override fun getColumnIndex(columnName: String?): Int {
            return columns.indexOf(columnName)
        }

        override fun getColumnCount(): Int {
            return columns.size
        }

        override fun getInt(p0: Int): Int {
            return 0
        }

        override fun moveToFirst(): Boolean {
            return moveToPosition(0)
        }

        // From -1 this lands on the row (0). From 0 it goes to 1 and returns false, so a standard
        // while (moveToNext()) loop runs exactly once.
        override fun moveToNext(): Boolean {
            return moveToPosition(position + 1)
        }

        override fun moveToLast(): Boolean {
            return true
        }

        override fun setExtras(p0: Bundle?) {
        }

        override fun move(p0: Int): Boolean {
            return false
        }

        override fun respond(p0: Bundle?): Bundle {
            return Bundle()
        }

        override fun registerContentObserver(p0: ContentObserver?) {
        }

        override fun getDouble(p0: Int): Double {
            return 0.0
        }

        override fun getCount(): Int {
            // Always exactly one row.
            return 1
        }

        override fun getNotificationUri(): Uri {
            return Uri.parse("notify.example")
        }

        override fun getLong(p0: Int): Long {
            return 0
        }

        override fun close() {
        }

        override fun getWantsAllOnMoveCalls(): Boolean {
            return false
        }

        override fun deactivate() {
        }

        override fun isBeforeFirst(): Boolean {
            return position < 0
        }

        override fun isFirst(): Boolean {
            return true
        }
        
    }

    /**
     * Returns the same string for every URI.
     */
    override fun getType(uri: Uri): String? {
        context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
        
        return "my custom type"
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    /**
     * There is nothing to set up, since preferences and the policy service are fetched per query.
     * Creation always reports success.
     */
    override fun onCreate(): Boolean {
        return true
    }

    /**
     * Like delete, this changes nothing and reports zero affected rows for any input.
     */
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }
}
