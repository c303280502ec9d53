package magic

import app.focus.SessionState
import com.belnevex.voice.service.VoiceOverlayService

/** Moves a Magic session to the stage reported for it, on the main thread, while [epoch] is current. */
class SessionCallback(
    private val service: VoiceOverlayService,
    private val epoch: Long,
    private val kind: Int,
) : (String, SessionState) -> Unit {
    override fun invoke(sessionId: String, stage: SessionState) {
        service.mainHandler.post {
            if (service.sessionGuard.isCurrent(epoch)) {
                service.sessions.setStage(sessionId, stage)
                service.updateProcessingState()
            }
        }
    }
}
