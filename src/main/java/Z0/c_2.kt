package Z0

import androidx.compose.runtime.MutableState
import androidx.emoji2.text.EmojiCompat
import app.focus.KeyboardSuppressor
import y0.j_2

/** Flips [state] once emoji fonts load, and leaves the final load state in [owner]. */
class c_2(private val state: MutableState<Boolean>, private val owner: KeyboardSuppressor) : EmojiCompat.InitCallback() {
    override fun onInitialized() {
        state.value = true
        owner.delegate = j_2(true)
    }

    override fun onFailed(throwable: Throwable?) {
        owner.delegate = j_2(false)
    }
}
