/*
 * Runs one deferred step on the service, chosen by kind. Every kind except 3 first asks the
 * session guard whether requestId is still current, and does nothing when it is stale.
 */
package app.focus

import com.belnevex.voice.service.VoiceOverlayService

class DeferredServiceAction(
    private val service: VoiceOverlayService,
    private val requestId: Long,
    private val kind: Int
) : Runnable {
    public override fun run() {
        when (kind) {
            0 -> {
                if (service.sessionGuard.isCurrent(requestId)) {
                    // Skipped quietly while the focus tracker is not set up yet.
                    val focusTracker = try {
                        service.focusTracker
                    } catch (e: UninitializedPropertyAccessException) {
                        null
                    }
                    focusTracker?.publishFocusedField()
                    return
                }
            }
            1 -> {
                if (service.sessionGuard.isCurrent(requestId)) {
                    // Kind 1 hides the hint and tells the user the original field is gone.
                    service.overlayController.hideHint()
                    service.showToast("Original text field is no longer available")
                    return
                }
            }
            2 -> {
                if (service.sessionGuard.isCurrent(requestId)) {
                    service.scheduleIdleCheck()
                    return
                }
            }
            3 -> {
                // Kind 3 does no guard check of its own and hands requestId to runIdleCheck.
                VoiceOverlayService.runIdleCheck(service, requestId)
                return
            }
            else -> {
                if (service.sessionGuard.isCurrent(requestId)) {
                    // Unlike kind 0, this branch does not catch
                    // UninitializedPropertyAccessException when it reads focusTracker.
                    service.focusTracker.publishFocusedField()
                    return
                }
            }
        }
    }
}
