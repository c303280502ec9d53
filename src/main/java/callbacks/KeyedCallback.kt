package callbacks

import com.belnevex.voice.audio.WalkTalkState

/** A text-change callback; kind 3 edits the last transcript. */
class KeyedCallback(private val kind: Int) : (String) -> Unit {
    override fun invoke(value: String) {
        WalkTalkState.lastTranscript = value
    }
}
