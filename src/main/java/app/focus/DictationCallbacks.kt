/*
 * Receives transcription pipeline events for one dictation session and applies them to the overlay
 * service; each callback does nothing once the session generation is no longer current.
 * onRawTranscript marks the session as inserting and strips a trailing spoken action keyword. It
 * then stores the transcript on the session record, saves a draft and posts an insertion task. Its
 * sendRequested result makes onCleanedTranscript skip the preview. The processing callbacks add or
 * remove the session in activeRequests and move its stage from transcribing to complete, while
 * onError completes the session as failed.
 */
package app.focus

import android.util.Log
import android.view.View
import app.util.NoOpNodeCallback
import app.voice.ParsedVoiceAction
import app.voice.SayActions
import com.belnevex.voice.audio.RecordingStore
import com.belnevex.voice.pipeline.PipelineCallbacks
import com.belnevex.voice.service.VoiceOverlayService
import java.util.Locale

class DictationCallbacks(
    val service: VoiceOverlayService,
    val sessionId: String,
    val generation: Long,
) : PipelineCallbacks {
    /** Set when the raw transcript ended in a "send" action; the cleaned preview is then skipped. */
    var sendRequested = false

    /**
     * Nothing is inserted if the generation is stale, the record is gone or it has no artifact;
     * only after these checks does the session join finalizingSessions.
     */
    override fun onRawTranscript(raw: String) {
        // Every early exit clears the send flag.
        if (!service.sessionGuard.isCurrent(generation)) {
            sendRequested = false
            return
        }
        val rec = service.sessions.get(sessionId) ?: run {
            sendRequested = false
            return
        }
        val target = rec.target
        val artifact = rec.artifact ?: run {
            sendRequested = false
            return
        }
        service.finalizingSessions.add(sessionId)
        service.updateProcessingState()
        service.sessions.setStage(sessionId, SessionState.INSERTING)

        val sayActionEnabled = service.voicePrefs.prefs.getBoolean("say_action_enabled", true)
        val keywords = service.voicePrefs.getSayActionKeywords()
        // Splits a trailing spoken action keyword (such as "send") off the transcript.
        val parsed = if (!sayActionEnabled) {
            ParsedVoiceAction(raw, null)
        } else {
            // Strips trailing whitespace, trailing punctuation characters and ignored code points
            // before the last word is found, so "reply now send." becomes "reply now send".
            val trimmed = raw.trimEnd {
                it.isWhitespace() || it in SayActions.trailingChars || it.code in SayActions.ignoredCodePoints
            }
            // A transcript made only of stripped characters keeps raw as spoken, with no keyword.
            if (trimmed.isBlank()) {
                ParsedVoiceAction(raw, null)
            } else {
                // Passing trimmed as the default makes a one-word transcript its own last word.
                val lastWord = trimmed.substringAfterLast(' ', trimmed).lowercase(Locale.ROOT)
                val keywordSet = keywords.map { it.lowercase(Locale.ROOT) }.toSet()
                val keyword = when {
                    // An exact keyword match wins; a synonym maps to "send" only when "send"
                    // itself is a configured keyword.
                    lastWord in keywordSet -> lastWord
                    "send" in keywordSet && lastWord in SayActions.sendSynonyms -> "send"
                    else -> null
                }
                if (keyword == null) {
                    ParsedVoiceAction(raw, null)
                } else {
                    // For "reply now send." this gives spoken "reply now" and keyword "send"; the
                    // stripped punctuation is not restored.
                    ParsedVoiceAction(trimmed.dropLast(lastWord.length).trimEnd(), keyword)
                }
            }
        }
        val spoken = parsed.spoken
        val send = parsed.keyword == "send"

        // The record is swapped for a copy under the sessions lock; if it vanished since the
        // lookup above, nothing is written.
        synchronized(service.sessions) {
            val cur = service.sessions.records[sessionId]
            if (cur != null) service.sessions.records[sessionId] = cur.copy(rawTranscript = spoken, sendRequested = send)
        }
        // Only non-blank text is saved; a failure while saving, marking the file persisted or
        // pruning is logged and insertion still goes ahead.
        if (!spoken.isBlank()) {
            try {
                RecordingStore.saveDraft(service, artifact.wavFile.nameWithoutExtension, spoken)
                service.pipelines[sessionId]?.markFilePersisted(artifact.wavFile)
                RecordingStore.pruneTranscribedAudio(service)
            } catch (e: Exception) {
                Log.w("VoiceOverlayService", "Magic Mode draft save failed", e)
            }
        }

        val guard = service.sessionGuard
        // The token checks the guard when asked, so the posted task can still see the session go
        // stale after posting.
        val ct = CancelToken({ guard.isCurrent(generation) }, NoOpNodeCallback(9))
        service.injectHandler.post(InsertTextTask(ct, target, send, spoken, service, generation, sessionId))
        // Set only after the insert is posted; onCleanedTranscript reads it to skip the preview.
        sendRequested = send
    }

    /**
     * Shows the preview only while the active window belongs to the target package; a null root
     * counts as elsewhere.
     */
    override fun onCleanedTranscript(cleaned: String) {
        if (sendRequested) return
        if (!service.sessionGuard.isCurrent(generation)) return
        val rec = service.sessions.get(sessionId) ?: return
        val targetPkg = rec.target.packageName
        val root = service.rootInActiveWindow
        val inTarget = if (root == null) {
            false
        } else {
            try {
                root.packageName?.toString() == targetPkg
            } finally {
                // Recycling in finally releases the node even if reading packageName throws.
                root.recycle()
            }
        }
        if (!inTarget) return

        // A 100-character text shows its first 80 characters followed by "…".
        val summary = cleaned.take(80) + if (cleaned.length > 80) "…" else ""
        service.lastText = targetPkg
        service.pendingSessionId = sessionId
        val controller = service.overlayController
        controller.processing = true
        val view = controller.hint
        if (view != null) {
            view.text = cleaned
            view.textView.text = summary
            view.visibility = View.VISIBLE
            // Restart the auto-hide timer for the preview.
            view.handler.removeCallbacks(view.hideRunnable)
            view.handler.postDelayed(view.hideRunnable, 8000L)
        }
        controller.updateLayout()
    }

    override fun onProcessingStarted() {
        if (!service.sessionGuard.isCurrent(generation)) return
        service.activeRequests.add(sessionId)
        service.sessions.setStage(sessionId, SessionState.TRANSCRIBING)
        service.updateProcessingState()
    }

    override fun onProcessingFinished() {
        if (!service.sessionGuard.isCurrent(generation)) return
        service.activeRequests.remove(sessionId)
        service.pipelines.remove(sessionId)
        service.updateProcessingState()
        // Only a session still in TRANSCRIBING becomes COMPLETE, so one already moved to INSERTING
        // keeps that stage.
        if (service.sessions.get(sessionId)?.stage == SessionState.TRANSCRIBING) {
            service.sessions.setStage(sessionId, SessionState.COMPLETE)
        }
        service.scheduleIdleCheck()
    }

    override fun onError(message: String) {
        if (!service.sessionGuard.isCurrent(generation)) return
        service.completeSession(sessionId, false)
        service.scheduleIdleCheck()
        service.showToast(message)
    }

    override fun onRemediationFailed(message: String) {
        if (!service.sessionGuard.isCurrent(generation)) return
        Log.w("VoiceOverlayService", "Remediation skipped: $message")
        // The idle check is scheduled only while the session record still exists.
        if (service.sessions.get(sessionId) != null) service.scheduleIdleCheck()
    }
}
