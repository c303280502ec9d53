package app.focus

import androidx.compose.runtime.MutableState
import androidx.emoji2.text.EmojiCompat

/** Flips [state] once emoji fonts load, and leaves the final load state in [owner]. */
class EmojiLoadCallback(private val state: MutableState<Boolean>, private val owner: KeyboardSuppressor) : EmojiCompat.InitCallback() {
    override fun onInitialized() {
        state.value = true
        owner.delegate = FixedState(true)
    }

    override fun onFailed(throwable: Throwable?) {
        owner.delegate = FixedState(false)
    }
}
