/*
 * Sends an edited transcription API key to the Groq or Gemini key state, depending on which
 * TranscriptionProvider name the selection state holds.
 */
package app.ui

import androidx.compose.runtime.MutableState
import app.voice2.TranscriptionProvider

class TranscriptionKeyHandler(
    private val transcriptionProviderState: MutableState<Any>,
    private val groqKeyState: MutableState<Any>,
    private val geminiKeyState: MutableState<Any>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // The when lists only GROQ and GEMINI. An unknown name makes valueOf throw.
        when (TranscriptionProvider.valueOf(transcriptionProviderState.value as String)) {
            TranscriptionProvider.GROQ -> groqKeyState.value = value
            TranscriptionProvider.GEMINI -> geminiKeyState.value = value
        }
    }
}
