/*
 * Main-thread completion step for an append job. It runs only while requestId is still current; on
 * a failed insert it saves the transcript and shows a toast, then ends the session.
 */
package app.focus

import com.belnevex.voice.service.VoiceOverlayService

class InsertResultTask(val service: VoiceOverlayService, val requestId: Long, val result: InjectResult, val sessionKey: String, val text: String, val target: String, val sendAfter: Boolean, val replaced: Boolean) : Runnable {
    override fun run() {
        if (service.sessionGuard.isCurrent(requestId)) {
            if (!result.success) {
                service.saveTranscript(sessionKey, text)
                service.showToast("Insert failed in $target (${result.method})")
            }
            // With sendAfter it finishes through say-and-send, passing whether a send click
            // happened; otherwise it completes the session.
            if (sendAfter) service.finishSayAndSend(sessionKey, target, replaced, result.success) else service.completeSession(sessionKey, result.success)
        }
    }
}
