/*
 * Main-thread handler for overlay events, chosen by kind, with an untyped payload. Every branch
 * does nothing unless generation is still current in sessionGuard. Kind 0 handles a capture
 * failure. Kind 1 attaches a finished capture to its session and starts transcription. Any other
 * kind recomputes overlay visibility for the focused field.
 */
package app.focus

import android.os.SystemClock
import android.util.Log

import com.belnevex.voice.audio.QuickCaptureArtifact
import com.belnevex.voice.audio.QuickCaptureFailure
import com.belnevex.voice.pipeline.DictationPipeline
import com.belnevex.voice.service.VoiceOverlayService

import flags.AppFlags

class OverlayActionTask(val service: VoiceOverlayService, val generation: Long, val payload: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {

            0 -> {
                // For kind 0 the payload must be a QuickCaptureFailure, or the cast throws
                // ClassCastException.
                val failure = payload as QuickCaptureFailure
                if (service.sessionGuard.isCurrent(generation)) {
                    failure.sessionId?.let { service.sessions.setStage(it, SessionState.FAILED) }
                    // Under the holder's lock, the active id is cleared only if it still points at
                    // the failed session.
                    synchronized(service.transcriptHolder) { if (failure.sessionId != null && service.transcriptHolder.activeSessionId == failure.sessionId) service.transcriptHolder.activeSessionId = null }
                    // The bubble keeps showing recording while a draft session exists, even after
                    // this failure.
                    val recording = service.draftSessionId != null
                    service.overlayController.bubble?.setRecording(recording)
                    service.scheduleIdleCheck()
                    service.showToast(failure.message)
                }
            }

            1 -> {
                val artifact = payload as QuickCaptureArtifact
                if (service.sessionGuard.isCurrent(generation)) {
                    val sessions = service.sessions
                    val sessionId = artifact.sessionId
                    val magicArtifact = MagicArtifact(artifact.wavFile)
                    // Under the sessions lock, the record is replaced by a copy carrying the WAV
                    // artifact and the TRANSCRIBING stage. An unknown session id yields null.
                    val updated = synchronized(sessions) {
                        val existing = sessions.records[sessionId]
                        if (existing != null) {
                            existing.copy(artifact = magicArtifact, stage = SessionState.TRANSCRIBING).also { sessions.records[sessionId] = it }
                        } else {
                            null
                        }
                    }
                    if (updated == null) Log.w("VoiceOverlayService", "Ignoring Magic artifact for unknown session") else {
                        // The pipeline is registered by session id before processing starts and
                        // receives the record target's existing text.
                        val pipeline = DictationPipeline(service, DictationCallbacks(service, artifact.sessionId, generation))
                        service.pipelines[artifact.sessionId] = pipeline
                        pipeline.processFile(artifact.wavFile, updated.target.existingText)
                    }
                }
            }

            else -> {
                // A null payload means no field is focused.
                val focused = payload as FocusedField?
                if (service.sessionGuard.isCurrent(generation)) {
                    // Without a focused field, the package comes from the active window root,
                    // which is recycled after reading.
                    val packageName = if (focused != null) focused.packageName else service.focusTracker.service.getRootInActiveWindow()?.let { it.packageName?.toString().also { _ -> it.recycle() } }
                    val enabled = service.voicePrefs.prefs.getBoolean("magic_mode_enabled", false)
                    // The overlay is hidden when the magic_mode_enabled preference is off, when
                    // AppFlags.isInstrumented is set, or when the package is this app's own.
                    if (!enabled || AppFlags.isInstrumented || packageName == service.packageName) {
                        service.overlayController.hideHint()
                        service.overlayController.setVisible(false)
                    } else {
                        val overlay = service.overlayController
                        // If the overlay is not attached it is shown. Once it has been shown for
                        // at least 1000 ms, a missing or detached root layout triggers a hide and
                        // show. For example, shown at 5000 and now 5800 skips the check.
                        if (!overlay.attached) overlay.show() else if (SystemClock.uptimeMillis() - overlay.shownAtMillis >= 1_000L) {
                            overlay.rootLayout?.takeIf { it.isAttachedToWindow } ?: run {
                                Log.w("OverlayController", "Overlay window died underneath us — rebuilding")
                                overlay.hide()
                                overlay.show()
                            }
                        }
                        // While processing, visibility is left alone, or set visible if a field is
                        // focused, when lastText is blank, no active package is found, or the
                        // package equals lastText. Otherwise the hint is hidden and normal
                        // visibility applies.
                        if (overlay.processing) {
                            val currentPackage = service.focusTracker.service.rootInActiveWindow?.let { it.packageName?.toString().also { _ -> it.recycle() } }
                            if (service.lastText.isBlank() || currentPackage == null || currentPackage == service.lastText) {
                                if (focused != null) overlay.setVisible(true)
                                return
                            }
                            overlay.hideHint()
                        }
                        // The overlay is visible only while a field is focused.
                        overlay.setVisible(focused != null)
                    }
                }
            }
        }
    }
}
