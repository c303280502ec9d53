/*
 * Holds the application context and a content URI parsed once from a constant, for reaching the
 * settings-transfer content provider.
 */
package app.voice2

import android.content.Context
import android.net.Uri

class SettingsTransferSource(
    context: Context,
) {
    val appContext: Context = context.applicationContext
    val transferUri: Uri = Uri.parse(CONTENT_URI_STRING)

    private companion object {
        const val CONTENT_URI_STRING = "content://com.belnevex.voice.settings-transfer"
    }
}
