package actions

import android.content.Context
import app.PrefsProvider
import com.belnevex.voice.audio.WalkTalkState
import functions.Action0

/** A card action; kind 2 forgets the last transcript, the one shown on the card and the saved one. */
class KeyedAction(private val kind: Int, private val context: Context) : Action0 {
    override fun invoke() {
        WalkTalkState.lastTranscript = ""
        PrefsProvider.getPreferences(context).setLastWalkTranscript(null)
    }
}
