/*
 * Saves the settings screen's provider choices, all five API keys and the custom vocabulary, then
 * shows a "Saved" toast. Each key is saved from its own state, whichever provider is selected. The
 * preference writes use apply(), which updates memory at once and writes to disk in the
 * background.
 */
package app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.voice2.ApiKeyRepository
import app.voice2.LlmProvider
import app.voice2.TranscriptionProvider
import app.voice2.VoicePreferences

class SaveSettingsAction(
    private val repository: ApiKeyRepository,
    private val settings: VoicePreferences,
    private val context: Context,
    private val transcriptionProvider: MutableState<Any>,
    private val llmProvider: MutableState<Any>,
    private val groqTranscriptionKey: MutableState<Any>,
    private val geminiTranscriptionKey: MutableState<Any>,
    private val groqLlmKey: MutableState<Any>,
    private val geminiLlmKey: MutableState<Any>,
    private val openaiLlmKey: MutableState<Any>,
    private val customVocab: MutableState<Any>,
) : () -> Unit {
    override fun invoke() {
        // If the name is not a TranscriptionProvider, valueOf throws here, before any write.
        val selectedProvider = TranscriptionProvider.valueOf(transcriptionProvider.value as String)
        repository.prefs.edit().putString("transcription_provider", selectedProvider.name).apply()
        // This parse comes after the transcription provider has been written, so a bad LLM name
        // leaves that earlier write in place.
        val selectedLlm = LlmProvider.valueOf(llmProvider.value as String)
        repository.prefs.edit().putString("llm_provider", selectedLlm.name).apply()
        // Transcription keys use fixed preference names. The LLM keys below get their names from
        // llmKeyName.
        repository.putKey("transcription_api_key_groq", groqTranscriptionKey.value as String)
        repository.putKey("transcription_api_key_gemini", geminiTranscriptionKey.value as String)
        repository.putKey(ApiKeyRepository.llmKeyName(LlmProvider.GROQ), groqLlmKey.value as String)
        repository.putKey(ApiKeyRepository.llmKeyName(LlmProvider.GEMINI), geminiLlmKey.value as String)
        repository.putKey(ApiKeyRepository.llmKeyName(LlmProvider.OPENAI), openaiLlmKey.value as String)
        // Stored through the vocabulary field's own handler: trimmed, and a blank entry removes the key.
        SettingChangeHandler(settings, customVocab, 4)(customVocab.value)
        // The toast is reached only when every cast and parse above has succeeded.
        Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show()
    }
}
