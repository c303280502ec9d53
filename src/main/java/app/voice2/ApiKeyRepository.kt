package app.voice2

import android.content.Context
import android.content.SharedPreferences

/** The chosen providers and their API keys, kept apart from the other settings. */
class ApiKeyRepository(context: Context) {
    val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val store: SharedPreferences get() = prefs

    fun transcriptionProvider(): TranscriptionProvider =
        runCatching { TranscriptionProvider.valueOf(prefs.getString("transcription_provider", null).orEmpty()) }
            .getOrDefault(TranscriptionProvider.GROQ)

    fun transcriptionKey(provider: TranscriptionProvider): String? =
        prefs.getString("transcription_api_key_${provider.name.lowercase()}", null)?.takeIf { it.isNotBlank() }

    fun hasTranscriptionKey(): Boolean = transcriptionKey(transcriptionProvider()) != null

    fun cleanupProvider(): LlmProvider =
        runCatching { LlmProvider.valueOf(prefs.getString("llm_provider", null).orEmpty()) }
            .getOrDefault(LlmProvider.GROQ)

    fun cleanupKey(): String? = prefs.getString(llmKeyName(cleanupProvider()), null)?.takeIf { it.isNotBlank() }

    /** A blank value removes the key; others are stored trimmed. */
    fun putKey(name: String, value: String) {
        val editor = prefs.edit()
        if (value.isBlank()) editor.remove(name) else editor.putString(name, value.trim())
        editor.apply()
    }

    /** Copies an imported key only where none is stored yet. */
    fun copyKey(editor: SharedPreferences.Editor, name: String, value: String?) {
        if (!prefs.contains(name) && !value.isNullOrBlank()) editor.putString(name, value.trim())
    }

    companion object {
        private const val PREFS_NAME = "api_keys"

        fun llmKeyName(provider: LlmProvider): String = "cleanup_api_key_${provider.name.lowercase()}"
    }
}
