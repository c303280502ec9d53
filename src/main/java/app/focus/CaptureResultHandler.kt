/*
 * Moves a capture callback's value onto the service's main handler as an OverlayActionTask tagged
 * with this generation. The kind decides how the value is cast and which action code the task
 * receives.
 */
package app.focus

import com.belnevex.voice.audio.QuickCaptureArtifact
import com.belnevex.voice.audio.QuickCaptureFailure
import com.belnevex.voice.service.VoiceOverlayService

class CaptureResultHandler(
    private val service: VoiceOverlayService,
    private val generation: Long,
    private val kind: Int
) : (Any?) -> Unit {
    override operator fun invoke(value: Any?) {
        if (kind == 0) {
            // Kind 0 passes a nullable FocusedField with action code 2.
            service.mainHandler.post(OverlayActionTask(service, generation, value as FocusedField?, 2))
            return
        }
        if (kind == 1) {
            val artifact = value as QuickCaptureArtifact
            service.mainHandler.post(OverlayActionTask(service, generation, artifact, 1))
            return
        }
        // Any kind other than 0 or 1 is treated as a failure with action code 0, and a value of
        // another type throws ClassCastException.
        val failure = value as QuickCaptureFailure
        service.mainHandler.post(OverlayActionTask(service, generation, failure, 0))
    }
}
