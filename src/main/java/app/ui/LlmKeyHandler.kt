/*
 * Sends an edited API key to whichever of three key states matches the LLM provider currently
 * selected, identified by the enum name held in the provider state.
 */
package app.ui

import androidx.compose.runtime.MutableState
import app.voice2.LlmProvider

class LlmKeyHandler(
    private val providerState: MutableState<Any>,
    private val groqKeyState: MutableState<Any>,
    private val geminiKeyState: MutableState<Any>,
    private val openaiKeyState: MutableState<Any>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // An unknown provider name makes valueOf throw, so no key state is changed.
        when (LlmProvider.valueOf(providerState.value as String)) {
            LlmProvider.GROQ -> groqKeyState.value = value
            LlmProvider.GEMINI -> geminiKeyState.value = value
            LlmProvider.OPENAI -> openaiKeyState.value = value
        }
    }
}
