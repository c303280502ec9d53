/*
 * Reads and writes voice settings in one private SharedPreferences file. It turns stored comma- or
 * line-separated text into lists and a stored JSON string into a map, and removes keys when a
 * blank value is set. Writes go through apply, which saves asynchronously. The IfAbsent helpers
 * only stage edits on the caller's editor, which the caller must apply.
 */
package app.voice2

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class VoicePreferences(context: Context) {
    @JvmField val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Splits on commas and newlines, trims each piece and drops empties, so "a,, b" gives [a, b].
     * A missing or blank value gives an empty list.
     */
    fun getCustomVocab(): List<String> {
        val stored = prefs.getString("custom_vocab", null)
        if (stored.isNullOrBlank()) return emptyList()
        return stored
            .split(',', '\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    /**
     * Entries whose optString is empty are left out of the map.
     */
    fun getPerAppModes(): Map<String, String> {
        val json = parsePerAppModes()
        return json.keys().asSequence()
            .mapNotNull { key -> json.optString(key).takeIf { it.isNotEmpty() }?.let { key to it } }
            .toMap()
    }

    fun parsePerAppModes(): JSONObject {
        // Any failure while reading or parsing, such as malformed JSON, yields an empty JSONObject
        // instead of throwing.
        return runCatching {
            val stored = prefs.getString("per_app_modes", "{}") ?: "{}"
            JSONObject(stored)
        }.getOrDefault(JSONObject())
    }

    /**
     * The default is used when the key is missing or blank. Splitting also on spaces means "Send
     * Enter,Search" becomes [send, enter, search].
     */
    fun getSayActionKeywords(): ArrayList<String> {
        val stored = prefs.getString("say_action_keywords", "send, enter, search") ?: "send, enter, search"
        return stored
            .ifBlank { "send, enter, search" }
            .split(',', ' ', '\n')
            .map { it.trim().lowercase() }
            .filterTo(ArrayList()) { it.isNotEmpty() }
    }

    fun setCustomCleanupPrompt(value: String?) {
        val editor = prefs.edit()
        // A null or blank value removes the key; any other value is stored trimmed.
        if (value.isNullOrBlank()) {
            editor.remove("custom_cleanup_prompt")
        } else {
            editor.putString("custom_cleanup_prompt", value.trim())
        }
        editor.apply()
    }

    fun setLastWalkTranscript(value: String?) {
        val editor = prefs.edit()
        if (value.isNullOrBlank()) {
            editor.remove("last_walk_transcript")
        } else {
            // Unlike the cleanup prompt, the transcript is stored untrimmed.
            editor.putString("last_walk_transcript", value)
        }
        editor.apply()
    }

    fun setPendingInsertTranscript(value: String) {
        val editor = prefs.edit()
        // The flag is set on every call, even when the transcript is removed.
        editor.putBoolean(KEY_PENDING_INSERT_INITIALIZED, true)
        if (value.isBlank()) {
            editor.remove(KEY_PENDING_INSERT_TRANSCRIPT)
        } else {
            editor.putString(KEY_PENDING_INSERT_TRANSCRIPT, value)
        }
        editor.apply()
    }

    // Writes the value only when the key has no stored value yet.
    fun putStringIfAbsent(
        editor: SharedPreferences.Editor,
        key: String,
        value: String?,
    ) {
        // contains checks the stored preferences, not edits still pending in the editor, and null
        // or blank values are never written.
        if (!prefs.contains(key) && !value.isNullOrBlank()) {
            editor.putString(key, value)
        }
    }

    fun putBooleanIfAbsent(
        editor: SharedPreferences.Editor,
        key: String,
        value: Boolean,
    ) {
        if (!prefs.contains(key)) {
            editor.putBoolean(key, value)
        }
    }

    companion object {
        private const val KEY_PENDING_INSERT_INITIALIZED = "pending_insert_initialized"
        private const val KEY_PENDING_INSERT_TRANSCRIPT = "pending_insert_transcript"

        private const val PREFS_NAME = "bidet_voice_prefs"

        @JvmField val messagingApps =
            setOf(
                "com.google.android.apps.messaging", // Google Messages
                "com.whatsapp",
                "com.whatsapp.w4b", // WhatsApp Business
                "org.thoughtcrime.securesms", // Signal
                "com.facebook.orca", // Messenger
                "com.google.android.talk",
                "com.textra",
                "com.samsung.android.messaging", // Samsung Messages
            )

        val docsApps =
            setOf(
                "com.google.android.gm", // Gmail
                "com.google.android.apps.docs", // Google Drive
                "com.google.android.apps.docs.editors.docs", // Google Docs
                "com.microsoft.office.outlook",
                "com.microsoft.office.word",
            )
    }
}
