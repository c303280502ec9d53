/*
 * Builds one Compose state for a single voice setting, choosing the preference by the integer kind
 * and applying that setting's default and clean-up. Each call reads the preferences afresh and
 * returns a new state. The caller must cast the result to a Boolean, Float or String state to
 * match the kind. Any kind above 11 gives a Boolean that is true only when the stored default_mode
 * parses to CLEAN. A missing or unparsable value falls back to RAW, which gives false.
 */
package app.ui

import app.voice2.DefaultMode
import app.voice2.VoicePreferences
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf

class PrefStateInitializer(
    private val settings: VoicePreferences,
    private val kind: Int,
) : () -> Any {
    override fun invoke(): Any =
        when (kind) {
            0 -> mutableStateOf(settings.prefs.getBoolean("self_clean_animation", true))
            1 -> mutableStateOf(settings.prefs.getBoolean("offline_stt_enabled", false))
            // A stored 10 becomes 24.0 and 500 becomes 200.0, keeping the offset within 24 to 200.
            2 -> mutableFloatStateOf(settings.prefs.getInt("mic_offset_dp", 24).coerceIn(24, 200).toFloat())
            // A missing or whitespace-only value becomes the empty string, so the field never
            // holds blanks.
            3 -> mutableStateOf(settings.prefs.getString("custom_cleanup_prompt", null)?.takeIf { it.isNotBlank() }.orEmpty())
            4 -> mutableStateOf(settings.prefs.getString("custom_vocab", null)?.takeIf { it.isNotBlank() }.orEmpty())
            5 -> mutableStateOf(settings.prefs.getBoolean("say_action_enabled", true))
            // A blank stored list falls back to the same default keywords as a missing one.
            6 -> mutableStateOf(settings.prefs.getString("say_action_keywords", "send, enter, search")!!.ifBlank { "send, enter, search" })
            7 -> mutableStateOf(settings.prefs.getBoolean("undo_action_enabled", true))
            8 -> mutableStateOf(settings.prefs.getBoolean("silence_autostop_enabled", true))
            // Milliseconds become seconds, so 10000 gives 10.0.
            9 -> mutableFloatStateOf(settings.prefs.getInt("silence_warn_ms", 10_000) / 1000f)
            10 -> mutableFloatStateOf(let {
                val warn = settings.prefs.getInt("silence_warn_ms", 10_000)
                // For example, warn 10000 and stop 12000 give 13.0, while stop 20000 gives 20.0.
                val stop = settings.prefs.getInt("silence_stop_ms", 18_000)
                // The stop delay is kept at least 3 s past the warning
                (if (stop < warn + 3_000) warn + 3_000 else stop) / 1000f
            })
            11 -> mutableStateOf(settings.prefs.getBoolean("magic_mode_enabled", false))
            else -> mutableStateOf(
                runCatching { DefaultMode.valueOf(settings.prefs.getString("default_mode", DefaultMode.RAW.name).orEmpty()) }
                    .getOrDefault(DefaultMode.RAW) == DefaultMode.CLEAN,
            )
        }
}
