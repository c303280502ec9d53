/*
 * Handles a change to one setting chosen by kind: it updates the UI state, then stores the value
 * in the preferences. These kind numbers are separate from those of PrefStateInitializer; only 4
 * (custom_vocab) means the same setting in both. The value's type must match the kind. A wrong
 * type throws ClassCastException before the state changes.
 */
package app.ui

import androidx.compose.runtime.MutableState
import app.voice2.DefaultMode
import app.voice2.VoicePreferences

class SettingChangeHandler(
    private val settings: VoicePreferences,
    state: MutableState<*>,
    private val kind: Int,
) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    private val state = state as MutableState<Any>

    override fun invoke(value: Any?) {
        when (kind) {
            0 -> { val enabled = value as Boolean
                state.value = enabled
                settings.prefs.edit().putBoolean("silence_autostop_enabled", enabled).apply()
            }
            1 -> { val enabled = value as Boolean
                state.value = enabled
                settings.prefs.edit().putBoolean("say_action_enabled", enabled).apply()
            }
            // The state keeps the text as typed, while the stored copy is trimmed. Typing " send,
            // enter " shows that text but stores "send, enter".
            2 -> { val keywords = value as String
                state.value = keywords
                settings.prefs.edit().putString("say_action_keywords", keywords.trim()).apply()
            }
            3 -> { val enabled = value as Boolean
                state.value = enabled
                settings.prefs.edit().putBoolean("undo_action_enabled", enabled).apply()
            }
            4 -> { val prompt = value as String
                state.value = prompt
                settings.prefs.edit().apply {
                    // Removing the key for blank input makes PrefStateInitializer read it back as
                    // an empty string.
                    if (prompt.isBlank()) remove("custom_vocab") else putString("custom_vocab", prompt.trim())
                }.apply()
            }
            5 -> {
                val prompt = value as String
                state.value = prompt
                // How this prompt is stored is left to VoicePreferences.
                settings.setCustomCleanupPrompt(prompt)
            }
            6 -> { val enabled = value as Boolean
                state.value = enabled
                settings.prefs.edit().putBoolean("self_clean_animation", enabled).apply()
            }
            7 -> { val enabled = value as Boolean
                state.value = enabled
                settings.prefs.edit().putBoolean("offline_stt_enabled", enabled).apply()
            }
            8 -> { val enabled = value as Boolean
                state.value = enabled
                settings.prefs.edit().putBoolean("magic_mode_enabled", enabled).apply()
            }
            else -> { val enabled = value as Boolean
                state.value = enabled
                // Any kind above 8 treats the Boolean as "clean by default", so true stores CLEAN
                // and false stores RAW.
                val mode = if (enabled) {
                    DefaultMode.CLEAN
                } else {
                    DefaultMode.RAW
                }
                settings.prefs.edit().putString("default_mode", mode.name).apply()
                // This separate edit keeps auto_cleanup_enabled matching the mode flag. The two
                // apply() calls commit one after the other, not as one edit.
                settings.prefs.edit().putBoolean("auto_cleanup_enabled", enabled).apply()
            }
        }
    }
}
