package app.focus

import androidx.compose.runtime.mutableStateOf
import com.belnevex.voice.audio.WalkTalkState

/**
 * Supplies a value chosen by kind: true, a new false MutableState on each call, or WalkTalkState's
 * last transcript.
 */
class ValueSupplier(private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> true
            1 -> mutableStateOf(false)
            else -> WalkTalkState.lastTranscript
        }
    }
}
