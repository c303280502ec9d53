/*
 * Steps a provider selection to the next enum entry, or changes a Boolean flag, on the state
 * given, with the behaviour chosen by kind. The state is cast once so that later writes need no
 * casts.
 */
package app.ui

import androidx.compose.runtime.MutableState
import app.voice2.LlmProvider
import app.voice2.TranscriptionProvider

class ProviderCycler(
    state: MutableState<*>,
    private val kind: Int,
) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    private val state = state as MutableState<Any>

    override fun invoke() {
        when (kind) {
            // Advance to the next provider, wrapping around; an unknown name selects the first one
            0 -> {
                val values = TranscriptionProvider.entries
                val idx = values.indexOfFirst { it.name == state.value as String }
                // Adding size before the modulo keeps the index non-negative. With three entries,
                // index 2 gives (2+1+3)%3 = 0, and a missing name (-1) also gives 0.
                state.value = values[(idx + 1 + values.size) % values.size].name
            }
            1 -> {
                val values = LlmProvider.entries
                val idx = values.indexOfFirst { it.name == state.value as String }
                state.value = values[(idx + 1 + values.size) % values.size].name
            }
            // Kind 2 only ever sets true. Any kind above 2 flips the current Boolean.
            2 -> state.value = true
            else -> state.value = !(state.value as Boolean)
        }
    }
}
