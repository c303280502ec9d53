/*
 * Stand-in for the other app that exports its settings to this one through
 * content://com.belnevex.voice.settings-transfer, method export_settings_v1. That app is another
 * program; this provider keeps its own settings (SharedPreferences "exporter_settings") and exports
 * every one of them in the bundle, with its schema (1 unless its settings say otherwise). Like the
 * real exporter, it refuses a caller it does not trust: while "export_allowed" is false it throws
 * SecurityException.
 */
package stubs.exporter

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import org.robolectric.Robolectric

class SettingsExportStandIn : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "export_settings_v1") return null
        val settings = settings(context!!)
        if (!settings.getBoolean(ALLOWED, true)) throw SecurityException("Caller is not signed by the exporting app")
        return Bundle().apply {
            putInt("schema", 1)
            for ((key, value) in settings.all) when (value) {
                is String -> putString(key, value)
                is Boolean -> if (key != ALLOWED) putBoolean(key, value)
                is Int -> putInt(key, value)
            }
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = 0

    companion object {
        const val AUTHORITY = "com.belnevex.voice.settings-transfer"
        const val ALLOWED = "export_allowed"

        /** The exporting app's own settings. */
        fun settings(context: Context) = context.getSharedPreferences("exporter_settings", Context.MODE_PRIVATE)

        /** Installs the provider in the Robolectric process, as if the other app were installed. */
        fun install(): SettingsExportStandIn = Robolectric.setupContentProvider(SettingsExportStandIn::class.java, AUTHORITY)
    }
}
