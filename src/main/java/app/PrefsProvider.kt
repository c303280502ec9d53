package app

import android.content.Context
import app.voice2.VoicePreferences

object PrefsProvider {
    /** The app's settings for any context. */
    @JvmStatic
    fun getPreferences(context: Context): VoicePreferences = VoicePreferences(context)

    /** Android's getsockname failure surfaces as an AssertionError with a cause; it is ignored. */
    @JvmStatic
    fun isIgnorableAssertion(e: AssertionError): Boolean =
        e.cause != null && e.message?.contains("getsockname failed") == true
}
