/*
 * Main-thread result step for a replace: if requestId is still current, it hides the hint and
 * shows a toast on failure.
 */
package app.focus

import com.belnevex.voice.service.VoiceOverlayService

class ReplaceResultTask(val service: VoiceOverlayService, val requestId: Long, val result: InjectResult, val text: String) : Runnable {
    override fun run() {
        if (service.sessionGuard.isCurrent(requestId)) {
            service.overlayController.hideHint()
            // SetTextTask passes the target package as text.
            if (!result.success) service.showToast("Replace failed in $text")
        }
    }
}
