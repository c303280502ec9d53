package actions

import com.belnevex.voice.audio.WalkTalkState
import functions.Action0

/** An action with no inputs; kind 2 forgets the last transcript shown on the card. */
class KeyedAction(private val kind: Int) : Action0 {
    override fun invoke() {
        WalkTalkState.lastTranscript = ""
    }
}
