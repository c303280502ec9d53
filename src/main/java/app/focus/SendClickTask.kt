package app.focus

import com.belnevex.voice.service.VoiceOverlayService

/** Reports a send-only action ("send" with no other words) on the main thread. */
class SendClickTask(
    val service: VoiceOverlayService,
    val requestId: Long,
    val sessionKey: String,
    val target: String,
    val clicked: Boolean,
) : Runnable {
    override fun run() {
        if (service.sessionGuard.isCurrent(requestId)) service.finishSayAndSend(sessionKey, target, clicked, false)
    }
}
