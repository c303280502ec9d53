package app.focus

import com.belnevex.voice.service.VoiceOverlayService

/** The target field could not be found: the transcript is kept for a retry from the app. */
class RetryInsertTask(
    val service: VoiceOverlayService,
    val requestId: Long,
    val sessionKey: String,
    val text: String,
    val sendAfter: Boolean,
    val target: String,
) : Runnable {
    override fun run() {
        if (!service.sessionGuard.isCurrent(requestId)) return
        service.saveTranscript(sessionKey, text)
        service.showToast("Text field in $target is gone - transcript saved in the app")
        if (sendAfter) service.finishSayAndSend(sessionKey, target, false, false) else service.completeSession(sessionKey, false)
    }
}
