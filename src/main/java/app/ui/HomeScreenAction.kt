/*
 * Runs one of four deferred screen actions, chosen by mode, with inputs read from three untyped
 * slots. Mode 0 saves the silence-warning delay and pushes the auto-stop delay later when it is
 * too close. Mode 1 removes one package's per-app mode entry and republishes the result. Mode 2
 * imports provider choices, keys and settings once from another app through a content provider and
 * reports the outcome as a message string. Any other mode reopens a saved recording draft. The
 * three-argument constructor fixes mode 3 for drafts, while the four-argument one relies on the
 * caller passing values whose types match that mode's casts.
 */
package app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import app.cleanup.Action
import app.voice2.ApiKeyRepository
import app.voice2.DefaultMode
import app.voice2.LlmProvider
import app.voice2.ProviderKeys
import app.voice2.SettingsSnapshot
import app.voice2.SettingsTransferSource
import app.voice2.TransferAlreadyCopied
import app.voice2.TransferDone
import app.voice2.TransferFormatInvalid
import app.voice2.TransferRefused
import app.voice2.TransferUnavailable
import app.voice2.TranscriptionProvider
import app.voice2.VoicePreferences
import app.PrefsProvider

import com.belnevex.voice.audio.RecordingStore
import com.belnevex.voice.audio.WalkTalkState

internal class HomeScreenAction : Action {
    /**
     * Values 0, 1 and 2 have their own branches in invoke, and any other value takes the draft
     * branch.
     */
    val mode: Int
    /**
     * What first, second and third hold depends on mode. Mode 0 expects MutableFloatState in first
     * and third and VoicePreferences in second. Mode 2 expects an Action in first, a
     * SettingsTransferSource in second and a MutableState in third.
     */
    val first: Any?
    val second: Any?
    val third: Any?

    constructor(first: RecordingStore.SavedDraft, second: VoicePreferences, third: Context) {
        mode = 3
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Here second is the first parameter, unlike the field order. Nothing is type-checked at this
     * point, so a wrong value only fails as a ClassCastException inside invoke.
     */
    constructor(second: Any?, first: Any?, third: MutableState<*>, mode: Int) {
        this.mode = mode
        this.second = second
        this.first = first
        this.third = third
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (mode) {
            0 -> {
                val warn = first as MutableFloatState
                val voicePrefs = second as VoicePreferences
                val editor = voicePrefs.prefs.edit()
                // The state holds seconds and the preference holds milliseconds, so a value of 2.5
                // is stored as 2500.
                editor.putInt("silence_warn_ms", (warn.floatValue * 1000).toInt())
                editor.apply()
                val stop = third as MutableFloatState
                // Keep the auto-stop at least three seconds after the warning.
                if (stop.floatValue < warn.floatValue + 3) {
                    stop.floatValue = warn.floatValue + 3
                    // With warn at 10 and stop at 12, stop is raised to 13 and 13000 is stored.
                    // With stop at 14, nothing is changed and silence_stop_ms is not rewritten.
                    val stopMs = (stop.floatValue * 1000).toInt()
                    val stopEditor = voicePrefs.prefs.edit()
                    stopEditor.putInt("silence_stop_ms", stopMs)
                    stopEditor.apply()
                }
            }
            1 -> {
                val voicePrefs = second as VoicePreferences
                val pkg = first as String
                val editor = voicePrefs.prefs.edit()
                // The whole parsed collection is re-serialized with toString and stored back, not
                // just the entry that was removed.
                val modes = voicePrefs.parsePerAppModes()
                modes.remove(pkg)
                editor.putString("per_app_modes", modes.toString())
                // apply updates the in-memory prefs at once, so the getPerAppModes() read that
                // follows already sees the removal.
                editor.apply()
                (third as MutableState<Any?>).value = voicePrefs.getPerAppModes()
            }
            2 -> {
                val source = second as SettingsTransferSource
                val appContext = source.appContext
                // Preferences come from the source's app context, not from the context this action
                // was built with.
                val voicePrefs = PrefsProvider.getPreferences(appContext)
                val prefs = voicePrefs.prefs
                // One-time import of settings exported by the other app through its content provider.
                val result: Any = run transfer@{
                    // Once a transfer has completed, later runs return here without contacting the
                    // other app, so a successful import happens at most once.
                    if (prefs.getBoolean("settings_transfer_v1_complete", false)) return@transfer TransferAlreadyCopied
                    val bundle = try {
                        // A permission refusal from the exporting side arrives here as a
                        // SecurityException; with the exporting app not installed, no provider
                        // answers and call throws IllegalArgumentException.
                        appContext.contentResolver.call(source.transferUri, "export_settings_v1", null, null)
                    } catch (e: SecurityException) {
                        return@transfer TransferRefused
                    } catch (e: IllegalArgumentException) {
                        return@transfer TransferUnavailable
                    }
                    // A provider that answers with no bundle is reported the same way as a missing
                    // provider.
                    if (bundle == null) return@transfer TransferUnavailable
                    // Only schema 1 is accepted. A bundle without a schema reads as -1 and ends up
                    // as TransferFormatInvalid.
                    val snapshot = if (bundle.getInt("schema", -1) != 1) null else {
                        // A missing or unknown name makes valueOf throw, and runCatching turns
                        // that into null. So a bad transcription provider, LLM provider or default
                        // mode marks the whole snapshot invalid instead of crashing.
                        val provider = runCatching { TranscriptionProvider.valueOf(bundle.getString("transcription_provider").orEmpty()) }.getOrNull()
                        val llm = runCatching { LlmProvider.valueOf(bundle.getString("llm_provider").orEmpty()) }.getOrNull()
                        val mode = runCatching { DefaultMode.valueOf(bundle.getString("default_mode").orEmpty()) }.getOrNull()
                        // Missing bundle entries fall back to defaults. For example, mic_offset
                        // becomes 24, silence_warn 10000, silence_stop 18000, silence_threshold 6,
                        // and self_clean, say_action, undo_action and silence_enabled become true.
                        if (provider == null || llm == null || mode == null) null else ImportedSettings(22, ProviderKeys(provider, llm, bundle.getString("transcription_groq"), bundle.getString("transcription_gemini"), bundle.getString("cleanup_groq"), bundle.getString("cleanup_gemini"), bundle.getString("cleanup_openai")), SettingsSnapshot(bundle.getBoolean("auto_cleanup"), bundle.getBoolean("hide_keyboard"), bundle.getBoolean("magic_mode"), bundle.getInt("mic_offset", 24), bundle.getString("custom_prompt"), mode, bundle.getString("per_app_modes", "{}"), bundle.getBoolean("self_clean", true), bundle.getBoolean("say_action", true), bundle.getString("say_keywords", "send, enter, search"), bundle.getBoolean("undo_action", true), bundle.getBoolean("silence_enabled", true), bundle.getInt("silence_warn", 10000), bundle.getInt("silence_stop", 18000), bundle.getInt("silence_threshold", 6), bundle.getString("custom_vocab"), bundle.getString("last_saved_transcript"), bundle.getString("pending_insert_transcript")))
                    }
                    if (snapshot == null) return@transfer TransferFormatInvalid

                    val keyRepository = ApiKeyRepository(appContext.applicationContext)
                    val keys = snapshot.keys as ProviderKeys
                    val store = keyRepository.store
                    val keyEditor = store.edit()
                    // Provider choices are written only when this app's key store has none yet, so
                    // a local choice is never replaced by the imported one.
                    if (!store.contains("transcription_provider")) {
                        keyEditor.putString("transcription_provider", keys.transcriptionProvider.name)
                    }
                    if (!store.contains("llm_provider")) {
                        keyEditor.putString("llm_provider", keys.llmProvider.name)
                    }
                    // All five keys go into the same editor as the provider choices and are saved
                    // together by the single commit below.
                    keyRepository.copyKey(keyEditor, "transcription_api_key_groq", keys.transcriptionGroq)
                    keyRepository.copyKey(keyEditor, "transcription_api_key_gemini", keys.transcriptionGemini)
                    keyRepository.copyKey(keyEditor, "cleanup_api_key_groq", keys.cleanupGroq)
                    keyRepository.copyKey(keyEditor, "cleanup_api_key_gemini", keys.cleanupGemini)
                    keyRepository.copyKey(keyEditor, "cleanup_api_key_openai", keys.cleanupOpenai)
                    // commit writes synchronously, so the keys are stored before any of the
                    // settings writes start.
                    keyEditor.commit()

                    val settings = snapshot.settings as SettingsSnapshot
                    val editor = prefs.edit()
                    voicePrefs.putBooleanIfAbsent(editor, "auto_cleanup_enabled", settings.autoCleanup)
                    // offline_stt_enabled is seeded with false and does not come from the imported
                    // bundle.
                    voicePrefs.putBooleanIfAbsent(editor, "offline_stt_enabled", false)
                    voicePrefs.putBooleanIfAbsent(editor, "hide_keyboard_during_voice", settings.hideKeyboard)
                    voicePrefs.putBooleanIfAbsent(editor, "magic_mode_enabled", settings.magicMode)
                    // Integer settings have no helper here, so each one is guarded by an explicit
                    // contains check that keeps any existing local value.
                    if (!prefs.contains("mic_offset_dp")) {
                        editor.putInt("mic_offset_dp", settings.micOffset)
                    }
                    voicePrefs.putStringIfAbsent(editor, "custom_cleanup_prompt", settings.customPrompt)
                    voicePrefs.putStringIfAbsent(editor, "default_mode", settings.defaultMode.name)
                    voicePrefs.putStringIfAbsent(editor, "per_app_modes", settings.perAppModes)
                    voicePrefs.putBooleanIfAbsent(editor, "self_clean_animation", settings.selfClean)
                    voicePrefs.putBooleanIfAbsent(editor, "say_action_enabled", settings.sayAction)
                    voicePrefs.putStringIfAbsent(editor, "say_action_keywords", settings.sayKeywords)
                    voicePrefs.putBooleanIfAbsent(editor, "undo_action_enabled", settings.undoAction)
                    voicePrefs.putBooleanIfAbsent(editor, "silence_autostop_enabled", settings.silenceEnabled)
                    if (!prefs.contains("silence_warn_ms")) {
                        editor.putInt("silence_warn_ms", settings.silenceWarn)
                    }
                    if (!prefs.contains("silence_stop_ms")) {
                        editor.putInt("silence_stop_ms", settings.silenceStop)
                    }
                    if (!prefs.contains("silence_threshold")) {
                        editor.putInt("silence_threshold", settings.silenceThreshold)
                    }
                    voicePrefs.putStringIfAbsent(editor, "custom_vocab", settings.customVocab)
                    voicePrefs.putStringIfAbsent(editor, "last_walk_transcript", settings.lastSavedTranscript)
                    voicePrefs.putStringIfAbsent(editor, "pending_insert_transcript", settings.pendingInsertTranscript)
                    if (!prefs.contains("pending_insert_initialized")) {
                        editor.putBoolean("pending_insert_initialized", true)
                    }
                    // The completion flag is saved in the same commit as the settings. Any earlier
                    // return leaves it unset, so a refused, unavailable or unrecognized transfer
                    // can be tried again later.
                    editor.putBoolean("settings_transfer_v1_complete", true)
                    editor.commit()
                    TransferDone
                }
                (third as MutableState<Any?>).value = when (result) {
                    TransferAlreadyCopied -> "Settings were already copied."
                    // On success, first is invoked as an Action before the message is set.
                    TransferDone -> { (first as Action).invoke(); "Settings and saved retry text copied. Keys stayed inside the two signed Bidet apps. Older audio remains recoverable in Bidet AI." }
                    TransferFormatInvalid -> "The saved settings format was not recognized."
                    TransferRefused -> "Android refused the secure app-to-app transfer."
                    TransferUnavailable -> "Bidet AI is not available."
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            else -> {
                val draft = first as RecordingStore.SavedDraft
                // The draft text is both placed in the shared WalkTalkState and saved through the
                // preferences, so it is available right away and also stays stored.
                WalkTalkState.lastTranscript = draft.text
                (second as VoicePreferences).setLastWalkTranscript(draft.text)
                // In this branch third must be a Context, which the three-argument constructor
                // guarantees.
                Toast.makeText(third as Context, "Opened saved recording above", Toast.LENGTH_SHORT).show()
            }
        }
        // Every branch returns Unit, and results reach the screen only through the states and
        // preferences written above.
        return Unit
    }
}
