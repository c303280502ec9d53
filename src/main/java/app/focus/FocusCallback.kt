/*
 * Receives an event kind and node identity, matches the identity against the target snapshot, and
 * records the event under sessionKey in the service's focus tracker when the match succeeds.
 */
package app.focus

import com.belnevex.voice.service.VoiceOverlayService

class FocusCallback(val target: MagicTargetSnapshot, val service: VoiceOverlayService, val sessionKey: String, val mode: Int) : (EventKind, MagicActionNodeIdentity) -> Unit {
    override fun invoke(kind: EventKind, identity: MagicActionNodeIdentity) {
        when (mode) {

            0 -> {
                val matched = TargetMatcher.applyIdentity(target, identity)
                // A null match means the identity does not fit the target, so the event is
                // dropped.
                if (matched != null) service.focusTracker.recordEvent(sessionKey, matched, kind)
            }

            else -> {
                val matched = TargetMatcher.applyIdentity(target, identity)
                if (matched != null) service.focusTracker.recordEvent(sessionKey, matched, kind)
            }
        }
    }
}
