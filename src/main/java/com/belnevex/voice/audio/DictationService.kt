/*
 * Runs the app's microphone captures inside one foreground service: quick captures tied to a
 * session id, walk-and-talk recordings, and a keep-alive guard for a lease held by the IME, all
 * driven by intent actions in onStartCommand. Each capture first claims a RecordingLease from
 * RecordingCoordinator, and the wake lock, audio focus and finishSession cleanup are keyed to that
 * lease, so a stale lease cannot release another owner's resources. Finished walk recordings are
 * turned into WAV files and fed one at a time through TranscriptionQueue into a DictationPipeline,
 * whose callbacks save a draft and then start the next job. The service stays up only while the
 * coordinator has an owner or the queue has work. It reports progress through WalkTalkState,
 * DictationBridge and notifications.
 */
package com.belnevex.voice.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import com.belnevex.voice.R
import com.belnevex.voice.pipeline.DictationPipeline
import com.belnevex.voice.pipeline.PipelineCallbacks
import com.belnevex.voice.ui.MainActivity
import app.PrefsProvider
import java.io.File
import kotlin.jvm.internal.Ref

/** Foreground service owning all microphone sessions. */
class DictationService : Service() {

    /**
     * Created on first use, when applicationContext is available. One recorder is shared by quick
     * and walk captures, and which of them streams is settled by the lease held in
     * RecordingCoordinator.
     */
    private val recorder: AudioRecorder by lazy {
        AudioRecorder(applicationContext)
    }
    /**
     * Lease of the IME owner while the guard keeps the service in the foreground. The service
     * never acquires it itself; it borrows the coordinator's current IME lease.
     */
    private var imeGuardLease: RecordingLease? = null
    /**
     * Set while a quick capture holds the coordinator; finishSession clears it only if the lease
     * matches.
     */
    private var quickLease: RecordingLease? = null
    private var walkLease: RecordingLease? = null
    /**
     * Id of the quick session that may stop the current capture; stopRecording ignores stop
     * intents that carry any other id.
     */
    private var quickSessionId: String? = null
    /**
     * Raw PCM target of the quick capture, set from stream start until stop or failure; onDestroy
     * logs it to note an interrupted capture.
     */
    private var quickPcmFile: File? = null
    /**
     * Walk capture target. confirmWalkRecordingStarted compares against it, so a late byte
     * callback for an earlier file cannot confirm the current start.
     */
    private var currentPcmFile: File? = null
    /**
     * Recording wake lock and the lease that owns it. acquireWakeLock and releaseWakeLock compare
     * leases, so only the owner can release it.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wakeLockOwner: RecordingLease? = null
    /**
     * Separate wake lock held while transcription jobs run, independent of any recording lease.
     */
    private var processingWakeLock: PowerManager.WakeLock? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Pending and active transcription jobs. hasWork() keeps the service alive and adds the
     * data-sync foreground type.
     */
    private val transcriptionQueue = TranscriptionQueue()
    /**
     * Pipeline of the active job, kept so onDestroy can cancel it.
     */
    private var activePipeline: DictationPipeline? = null
    /**
     * Pending watchdog runnable, kept so it can be removed on stop or destroy.
     */
    private var watchdog: Runnable? = null
    /** Real-clock start time for the notification chronometer (set when recorder confirmed up). */
    private var walkStartWhenMs: Long = 0L
    /**
     * True from a walk start request until the first captured bytes. Together with isWalkRecording
     * it gives the walk state: starting, recording, or neither.
     */
    private var walkStarting = false

    /**
     * Binding is not supported; callers reach the service only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Tears down whatever the service may hold. Queued jobs are cleared, the pipeline is
     * cancelled, the recorder is stopped, and the quick lease, or else the walk lease, gives back
     * its focus, wake lock and coordinator claim.
     */
    override fun onDestroy() {
        watchdog?.let { mainHandler.removeCallbacks(it) }
        isImeGuarding = false
        // Each item that clear() returns is marked inactive, so recovery can pick those recordings
        // up again.
        transcriptionQueue.clear().forEach(RecordingStore::markTranscriptionInactive)
        activePipeline?.cancel()
        activePipeline = null
        WalkTalkState.transcribing = false
        releaseProcessingWakeLock()

        // Only one lease is released here, and the quick one is preferred when both are set.
        val leaseToRelease = quickLease ?: walkLease
        // The stop result is only logged; nothing is finalized or discarded on destroy.
        val recorderStop = recorder.stopStreaming()
        if (quickPcmFile != null || currentPcmFile != null) {
            Log.i(TAG, "Service destroyed during capture; recorderStop=$recorderStop quick=${quickPcmFile?.name} walk=${currentPcmFile?.name}")
        }
        leaseToRelease?.let {
            releaseAudioFocus(it)
            releaseWakeLock(it)
            RecordingCoordinator.release(it)
        }
        // The guard lease belongs to the coordinator's IME owner, so only the wake lock is
        // dropped, not the claim.
        imeGuardLease?.let { releaseWakeLock(it) }
        quickLease = null
        walkLease = null
        imeGuardLease = null
        quickPcmFile = null
        currentPcmFile = null
        walkStarting = false
        // The status is rewritten only if it still reads Recording, so an error message that is
        // already shown stays.
        if (isWalkRecording) {
            isWalkRecording = false
            WalkTalkState.recording = false
            if (WalkTalkState.status == "Recording") {
                WalkTalkState.status = "Recording stopped unexpectedly — use Recover."
            }
        }
        super.onDestroy()
    }

    /**
     * Unknown or null intents stop the service. START_NOT_STICKY means the system does not
     * recreate a killed service just to deliver a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startRecording(intent.getStringExtra(EXTRA_QUICK_SESSION_ID))
            ACTION_STOP -> stopRecording(intent.getStringExtra(EXTRA_QUICK_SESSION_ID))
            ACTION_START_WALK -> startWalkRecording()
            ACTION_STOP_WALK -> stopWalkRecording()
            ACTION_RECOVER -> recoverPending()
            // A missing lease id extra reads as NO_LEASE_ID, which both guard handlers reject.
            ACTION_GUARD_START -> startImeGuard(intent.getLongExtra(EXTRA_GUARD_LEASE_ID, NO_LEASE_ID))
            ACTION_GUARD_STOP -> stopImeGuard(intent.getLongExtra(EXTRA_GUARD_LEASE_ID, NO_LEASE_ID))
            else -> stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * Returns the granted lease, or null when another owner holds the coordinator; each caller
     * reports the busy case in its own way.
     */
    private fun acquireSession(owner: RecordingOwner): RecordingLease? =
        when (val claim = RecordingCoordinator.tryAcquire(owner)) {
            is RecordingClaim.Granted -> claim.lease
            is RecordingClaim.Busy -> {
                Log.w(TAG, "Cannot start $owner; ${claim.owner} owns the recording coordinator")
                null
            }
        }

    /**
     * The lease is claimed and stored before going foreground, so every later failure can call
     * finishSession(lease). That releases the claim and stops the service if nothing else is
     * running.
     */
    private fun startRecording(sessionId: String?) {
        // Without a session id no stop intent could ever match, so the request fails at once with
        // a null session.
        if (sessionId.isNullOrBlank()) {
            DictationBridge.onQuickRecordingFailed?.invoke(
                QuickCaptureFailure(null, "Recording request was missing its session")
            )
            return
        }
        val lease = acquireSession(RecordingOwner.FULL_QUICK) ?: run {
            DictationBridge.onQuickRecordingFailed?.invoke(
                QuickCaptureFailure(sessionId, "Another Acme Dictate recording is active")
            )
            return
        }
        quickLease = lease
        quickSessionId = sessionId

        try {
            createChannel()
            // The microphone type is on by default, and data sync is added when jobs are queued.
            // If startForeground throws here, the failure is reported as a background restriction.
            startForegroundCompat(NOTIFICATION_ID, buildQuickNotification(), dataSync = transcriptionQueue.hasWork())
        } catch (t: Exception) {
            Log.e(TAG, "Quick FGS start failed", t)
            quickSessionId = null
            DictationBridge.onQuickRecordingFailed?.invoke(
                QuickCaptureFailure(sessionId, "Can't record right now (background)")
            )
            finishSession(lease)
            return
        }

        // Requires at least 40 MiB of free storage.
        if (RecordingStore.freeBytes(this) < 40L * 1024 * 1024) {
            quickSessionId = null
            DictationBridge.onQuickRecordingFailed?.invoke(
                QuickCaptureFailure(sessionId, "Storage full - free up space to record")
            )
            finishSession(lease)
            return
        }

        val pcmFile = RecordingStore.newPcmFile(this, "magic")
        quickPcmFile = pcmFile
        // Quick captures take the recording wake lock but, unlike walk captures, request no audio
        // focus.
        acquireWakeLock(lease)
        // The abort callback hops to the main thread and runs the normal stop with this session
        // id, so an aborted capture is finalized like a user stop. The second lambda gives the
        // recorder the current free bytes on demand.
        val started = recorder.startStreaming(pcmFile, lease, { _ ->
            mainHandler.post { stopRecording(sessionId) }
        }, {
            RecordingStore.freeBytes(this)
        })
        // A failed start discards the unused file and ends the session right away.
        if (!started) {
            quickPcmFile = null
            RecordingStore.discardRecording(pcmFile)
            quickSessionId = null
            DictationBridge.onQuickRecordingFailed?.invoke(
                QuickCaptureFailure(sessionId, "Microphone unavailable")
            )
            finishSession(lease)
        }
    }

    /**
     * Stops the quick capture only when the intent's session id equals the stored one, then maps
     * the recorder's stop result to exactly one DictationBridge callback: an artifact for a
     * finalized WAV, a failure otherwise. For example, a stop for session B while A is recording
     * is ignored, and A keeps recording.
     */
    private fun stopRecording(sessionId: String?) {
        // With no lease or session there is nothing to stop; a repeated stop after finishSession
        // ends here.
        val lease = quickLease ?: return
        val selectedSessionId = quickSessionId ?: return
        if (sessionId != selectedSessionId) {
            Log.i(TAG, "Ignoring stale Magic stop for a different session")
            return
        }
        val outcome = recorder.stopStreaming()
        // Fields are cleared before the outcome is handled, so a second stop arriving during
        // finalization returns early at the session check.
        quickPcmFile = null
        quickSessionId = null
        when (outcome) {
            is StreamingStopResult.Stopped -> try {
                // If finalizeWav throws, nothing is deleted here and the caller is told to recover
                // the recording from the app.
                val wav = RecordingStore.finalizeWav(outcome.pcmFile)
                DictationBridge.onQuickArtifactReady?.invoke(
                    QuickCaptureArtifact(selectedSessionId, wav)
                )
            } catch (e: Exception) {
                Log.e(TAG, "Quick finalize failed — capture kept for recovery", e)
                DictationBridge.onQuickRecordingFailed?.invoke(
                    QuickCaptureFailure(selectedSessionId, "Recording saved - Recover from the Acme Dictate app")
                )
            }
            is StreamingStopResult.Empty -> {
                // Empty may carry no file, so the discard is conditional.
                outcome.pcmFile?.let(RecordingStore::discardRecording)
                DictationBridge.onQuickRecordingFailed?.invoke(
                    QuickCaptureFailure(selectedSessionId, "No audio captured")
                )
            }
            is StreamingStopResult.Recoverable -> {
                Log.w(TAG, "Quick capture preserved: ${outcome.reason}")
                DictationBridge.onQuickRecordingFailed?.invoke(
                    QuickCaptureFailure(selectedSessionId, "Recording saved - Recover from the Acme Dictate app")
                )
            }
            StreamingStopResult.Idle -> {
                DictationBridge.onQuickRecordingFailed?.invoke(
                    QuickCaptureFailure(selectedSessionId, "Recorder was not active; existing audio was preserved")
                )
            }
        }
        // Every outcome ends the session, the failure outcomes included.
        finishSession(lease)
    }

    /**
     * Releases audio focus, wake lock and coordinator claim for the lease. Each release checks
     * ownership, so a stale lease leaves the current owner's resources alone. Only the field that
     * still holds this lease is cleared, and then the service stops if no owner or queued job
     * remains.
     */
    private fun finishSession(lease: RecordingLease) {
        releaseAudioFocus(lease)
        releaseWakeLock(lease)
        RecordingCoordinator.release(lease)
        if (quickLease == lease) quickLease = null
        if (walkLease == lease) walkLease = null
        if (imeGuardLease == lease) imeGuardLease = null
        stopIfNoActiveOwner()
    }

    /** Starts a walk-and-talk recording; it is only marked as recording once audio bytes arrive. */
    private fun startWalkRecording() {
        // A second start while starting or recording does nothing; it does not restart the
        // capture.
        if (isWalkRecording || walkStarting) return
        val lease = acquireSession(RecordingOwner.WALK)
        if (lease == null) {
            WalkTalkState.status = "Another Acme Dictate recording is active"
            return
        }
        walkLease = lease

        try {
            createChannel()
            // From here walkStarting blocks repeated starts. Every failure below goes through
            // walkError, which clears the flag and ends the lease.
            walkStarting = true
            WalkTalkState.recording = false
            WalkTalkState.status = "Starting microphone..."
            // The starting notification already carries a Stop action, so the user can cancel
            // before any bytes arrive.
            startForegroundCompat(WALK_NOTIFICATION_ID, buildWalkStartingNotification(), dataSync = transcriptionQueue.hasWork())

            val free = RecordingStore.freeBytes(this)
            // Requires at least 40 MiB of free storage.
            if (free < 40L * 1024 * 1024) {
                // Integer division shows whole megabytes; 35.5 MiB free, for example, reads as 35
                // MB.
                walkError("Storage full (${free / (1024 * 1024)} MB free) — free up space, then record")
                return
            }

            // Wake lock and audio focus are tied to this lease, so finishSession can release both
            // later.
            acquireWakeLock(lease)
            requestAudioFocus(lease)

            val pcmFile = RecordingStore.newPcmFile(this)
            currentPcmFile = pcmFile
            Log.i(TAG, "Walk start: recordings dir=${pcmFile.parentFile?.absolutePath} exists=${pcmFile.parentFile?.exists()}")

            // The abort callback hops to the main thread, and the second lambda supplies free
            // space. The byte callback confirms the start on the first positive count, passing
            // this pcmFile so that confirmWalkRecordingStarted can reject calls for a replaced
            // file.
            val started = recorder.startStreaming(pcmFile, lease, { reason ->
                mainHandler.post { onWalkCaptureAborted(reason) }
            }, {
                RecordingStore.freeBytes(this)
            }) { bytes ->
                if (bytes > 0L) mainHandler.post { confirmWalkRecordingStarted(pcmFile) }
            }

            // A false return means capture never began; walkError stops the recorder and ends the
            // lease.
            if (!started) {
                walkError("Microphone unavailable (AudioRecord init failed)")
                return
            }
            Log.i(TAG, "Walk recorder requested -> ${pcmFile.absolutePath} (wakeLock=${wakeLock?.isHeld})")
            // A true return does not yet mark the walk as recording. The watchdog checks after
            // WATCHDOG_DELAY_MS whether bytes have arrived.
            scheduleWatchdog(pcmFile)
        } catch (t: Exception) {
            // Any exception after the lease is claimed, including one from startForeground, goes
            // to walkError, so the lease is still finished.
            Log.e(TAG, "Walk start failed", t)
            walkError("Couldn't start recording: ${t.message}")
        }
    }

    /**
     * Stops a walk capture that is either starting or recording, and the recorder's stop result
     * decides what happens to the audio. Empty audio is discarded, a Recoverable or Idle result is
     * kept for Recover, and a Stopped file is finalized to WAV and queued. wasArming keeps a stop
     * pressed before any audio from showing an error.
     */
    private fun stopWalkRecording() {
        // When neither starting nor recording, for example after a late tap on the notification's
        // Stop action, this only stops the service if nothing else runs.
        if (!isWalkRecording && !walkStarting) {
            stopIfNoActiveOwner()
            return
        }
        // A walk state with no lease is reported as an error; walkError then stops the recorder
        // and only tries to stop the service.
        val lease = walkLease ?: run {
            walkError("Walk session ownership was lost; recording preserved")
            return
        }
        val wasArming = walkStarting
        walkStarting = false
        isWalkRecording = false
        WalkTalkState.recording = false
        // Removed so that no check runs for this finished capture.
        watchdog?.let { mainHandler.removeCallbacks(it) }

        val outcome = recorder.stopStreaming()
        currentPcmFile = null
        Log.i(TAG, "Walk recording stopped, captured=${recorder.bytesWritten} bytes result=$outcome")
        when (outcome) {
            is StreamingStopResult.Empty -> {
                outcome.pcmFile?.let(RecordingStore::discardRecording)
                // A stop during arming clears the status instead of reporting an error, because
                // the user ended it before any audio.
                WalkTalkState.status = if (wasArming) null else "Error: No audio captured"
                finishSession(lease)
            }
            is StreamingStopResult.Recoverable -> {
                WalkTalkState.status = "Saved recording — use Recover."
                showResultNotification(outcome.reason, error = true)
                finishSession(lease)
            }
            StreamingStopResult.Idle -> {
                val reason = "Recorder stopped without a finalizable file; existing audio preserved"
                WalkTalkState.status = reason
                showResultNotification(reason, error = true)
                finishSession(lease)
            }
            is StreamingStopResult.Stopped -> {
                val pcmFile = outcome.pcmFile
                // A Stopped result can still point at a missing file or one without an audio
                // payload per RecordingStore; such files are handled like Empty.
                if (!pcmFile.exists() || !RecordingStore.hasAudioPayload(pcmFile)) {
                    WalkTalkState.status = if (wasArming) null else "Error: No audio captured"
                    RecordingStore.discardRecording(pcmFile)
                    finishSession(lease)
                    return
                }

                val wav = try {
                    RecordingStore.finalizeWav(pcmFile).also {
                        Log.i(TAG, "Finalized WAV ${it.name} (${it.length()} bytes)")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Finalize failed — raw capture kept for recovery", e)
                    WalkTalkState.status = "Saved recording — use Recover."
                    showResultNotification("Couldn't finalize — recording saved", error = true)
                    finishSession(lease)
                    return
                }
                // The WAV is queued before finishSession, so the queue's pending work stops
                // stopIfNoActiveOwner from ending the service between the two calls.
                enqueueTranscription(listOf(wav))
                finishSession(lease)
                WalkTalkState.status = "Transcribing…"
                startNextTranscriptionIfIdle()
            }
        }
    }

    /**
     * Runs on the main thread after a recorder abort. If some audio was written, the capture is
     * stopped normally so the recording is kept. With zero bytes there is nothing to save, and the
     * abort is treated as a start failure.
     */
    private fun onWalkCaptureAborted(reason: String) {
        // An abort that arrives after the walk already ended is ignored.
        if (walkStarting || isWalkRecording) {
            Log.w(TAG, "Walk capture aborted: $reason")
            showResultNotification(reason, error = true)
            if (recorder.bytesWritten > 0L) {
                stopWalkRecording()
            } else {
                walkError(reason)
            }
        }
    }

    /** A recorder abort, handed to the main thread like the recorder's own callback. */
    internal fun walkAbortCallback(reason: String) = mainHandler.post { onWalkCaptureAborted(reason) }

    /**
     * First turns leftover PCM captures into WAV files, keeping any whose finalization fails, then
     * queues the WAV files RecordingStore lists as untranscribed that still have audio. If the
     * queue is empty afterwards, the status is cleared unless a walk is active, and the service
     * stops when idle.
     */
    private fun recoverPending() {
        // The channel comes first because recovery may post result notifications or go foreground
        // through transcription.
        createChannel()
        RecordingStore.orphanPcmFiles(this).forEach { orphan ->
            try {
                RecordingStore.finalizeWav(orphan).also {
                    Log.i(TAG, "Recovered orphan recording -> ${it.name} (${it.length()} bytes)")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Couldn't finalize orphan ${orphan.name} — keeping raw capture", e)
            }
        }
        val enqueued = enqueueTranscription(RecordingStore.untranscribedWavFiles(this))
        // Checks hasWork rather than the enqueued count, so a job that is already running still
        // keeps recovery going.
        if (!transcriptionQueue.hasWork()) {
            Log.i(TAG, "No pending recordings to recover")
            if (!isWalkRecording && !walkStarting) {
                WalkTalkState.status = null
            }
            stopIfNoActiveOwner()
            return
        }
        Log.i(TAG, "Recovery queued $enqueued new recording(s); ${transcriptionQueue.queuedCount()} total")
        startNextTranscriptionIfIdle()
    }


    /**
     * Keeps the service in the foreground while the IME holds its coordinator lease. The intent's
     * lease id must equal the coordinator's current IME lease id, so a request with no id, or for
     * a lease that has since changed, is dropped. The lease is stored before going foreground so
     * that stopImeGuard can match it.
     */
    private fun startImeGuard(leaseId: Long) {
        val lease = RecordingCoordinator.currentLease(RecordingOwner.IME)
        if (lease == null || leaseId == NO_LEASE_ID || lease.id != leaseId) {
            Log.w(TAG, "Ignoring IME guard start without an active IME lease")
            stopIfNoActiveOwner()
            return
        }
        try {
            imeGuardLease = lease
            isImeGuarding = true
            createChannel()
            startForegroundCompat(GUARD_NOTIFICATION_ID, buildGuardNotification(), dataSync = transcriptionQueue.hasWork())
            acquireWakeLock(lease)
        } catch (e: Exception) {
            Log.e(TAG, "IME guard start failed", e)
            isImeGuarding = false
        }
    }

    /**
     * Clears the guard only for the lease id that started it, so a late stop from an earlier IME
     * session cannot drop the current guard. The coordinator claim is left to its IME owner.
     */
    private fun stopImeGuard(leaseId: Long) {
        val lease = imeGuardLease
        if (lease == null) {
            Log.i(TAG, "Ignoring stale IME guard stop with no matching lease")
            return
        }
        if (leaseId == NO_LEASE_ID || lease.id != leaseId) {
            Log.i(TAG, "Ignoring stale IME guard stop for lease $leaseId")
            return
        }
        imeGuardLease = null
        isImeGuarding = false
        releaseWakeLock(lease)
        stopIfNoActiveOwner()
    }

    /**
     * Keeps only files that exist and have audio, marks each as in transcription, and returns the
     * count from enqueue, which recoverPending logs as newly queued.
     */
    private fun enqueueTranscription(files: Iterable<File>): Int {
        val pending = files.filter { it.exists() && RecordingStore.hasAudioPayload(it) }
        pending.forEach(RecordingStore::markTranscriptionActive)
        return transcriptionQueue.enqueue(pending)
    }

    /**
     * Runs one job at a time. If a job is active it only refreshes the notification. Otherwise it
     * takes the next job, completes and skips unusable files by recursing, and starts a
     * DictationPipeline for the first usable one. An empty queue drops the processing wake lock
     * and lets the service stop.
     */
    private fun startNextTranscriptionIfIdle() {
        if (transcriptionQueue.activeJob() != null) {
            WalkTalkState.transcribing = true
            refreshForegroundForCurrentState()
            return
        }
        val job = transcriptionQueue.startNext()
        if (job == null) {
            activePipeline = null
            WalkTalkState.transcribing = false
            releaseProcessingWakeLock()
            // Only a Transcribing status is cleared; an error or Recover message stays visible.
            if (!isWalkRecording && !walkStarting &&
                WalkTalkState.status?.startsWith("Transcribing") == true) {
                WalkTalkState.status = null
            }
            refreshForegroundForCurrentState()
            stopIfNoActiveOwner()
            return
        }
        // A file deleted or emptied after queuing is completed without processing. Each recursive
        // call completes one job, so the recursion ends when the queue does.
        if (!job.wavFile.exists() || !RecordingStore.hasAudioPayload(job.wavFile)) {
            RecordingStore.markTranscriptionInactive(job.wavFile)
            transcriptionQueue.complete(job.id)
            startNextTranscriptionIfIdle()
            return
        }

        WalkTalkState.transcribing = true
        if (!isWalkRecording && !walkStarting) {
            WalkTalkState.status = "Transcribing…"
        }
        acquireProcessingWakeLock()
        refreshForegroundForCurrentState()
        // lateinit lets the callbacks' lambda refer to the pipeline before it is built. The lambda
        // runs only after a draft is saved, by which time pipeline is assigned.
        lateinit var pipeline: DictationPipeline
        val callbacks = WalkPipelineCallbacks(job) {
            pipeline.markFilePersisted(job.wavFile)
        }
        pipeline = DictationPipeline(this, callbacks)
        activePipeline = pipeline
        // Progress counts go to onTranscriptionProgress, which posts the notification update to
        // the main thread.
        pipeline.processFile(job.wavFile, "", true) { completed, total ->
            onTranscriptionProgress(completed, total)
        }
    }

    /**
     * Ends the active job either way. With a transcript it stores the text in prefs and
     * WalkTalkState, completes the job and starts the next one. Without one it aborts the job,
     * drops the processing wake lock, and leaves the audio for Recover.
     */
    private fun finishTranscriptionJob(
        job: TranscriptionQueue.Job,
        transcript: String? = null,
        error: String? = null,
        draftSaved: Boolean = false
    ) {
        // Callbacks for a job that is no longer active, for instance after onDestroy cleared the
        // queue, are dropped.
        if (transcriptionQueue.activeJob()?.id != job.id) {
            Log.i(TAG, "Ignoring stale transcription finish for job ${job.id}")
            return
        }
        if (transcript != null) {
            val prefs = PrefsProvider.getPreferences(this)
            prefs.setLastWalkTranscript(transcript)
            prefs.setPendingInsertTranscript(transcript)
            WalkTalkState.lastTranscript = transcript
            if (!isWalkRecording && !walkStarting) {
                // Without a saved draft the status points to Recover, since only the audio
                // persists.
                WalkTalkState.status = if (draftSaved) null else "Transcript ready — recording still available in Recover."
            }
            Log.i(TAG, "Walk transcript ready (${transcript.length} chars)")
            showResultNotification(transcript, error = false)
            // Transcribed audio is pruned only once the draft has been saved.
            if (draftSaved) RecordingStore.pruneTranscribedAudio(this)
            RecordingStore.markTranscriptionInactive(job.wavFile)
            transcriptionQueue.complete(job.id)
            activePipeline = null
            startNextTranscriptionIfIdle()
            return
        }
        // Each file that abort returns is marked inactive, so recovery can queue it again.
        transcriptionQueue.abort(job.id).forEach(RecordingStore::markTranscriptionInactive)
        activePipeline = null
        WalkTalkState.transcribing = false
        releaseProcessingWakeLock()
        if (!isWalkRecording && !walkStarting) {
            WalkTalkState.status = "Saved recording — transcription unavailable. Use Recover."
        }
        Log.w(TAG, "Walk transcription unavailable: $error (recording kept for recovery)")
        showResultNotification(error ?: "Recording saved, transcription failed", error = true)
        refreshForegroundForCurrentState()
        stopIfNoActiveOwner()
    }

    /**
     * The single stop gate: the service stays up while the coordinator has any owner or while jobs
     * are queued or running.
     */
    private fun stopIfNoActiveOwner() {
        if (RecordingCoordinator.activeOwner() != null) return
        if (transcriptionQueue.hasWork()) return
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }


    /**
     * The status is written directly, but the notification update is posted to the main thread. A
     * walk capture's status is left alone.
     */
    private fun onTranscriptionProgress(completed: Int, total: Int) {
        if (!isWalkRecording && !walkStarting) {
            WalkTalkState.status = "Transcribing… $completed/$total"
        }
        mainHandler.post {
            refreshForegroundForCurrentState("$completed/$total")
        }
    }

    /**
     * Rebuilds the foreground notification from the first matching state: walk starting, walk
     * recording, quick capture, IME guard, then transcription alone. Only the last case drops the
     * microphone type, and with none of them the notification is left as it is. For example, a
     * queued job during a quick capture keeps NOTIFICATION_ID with both types.
     */
    private fun refreshForegroundForCurrentState(progress: String? = null) {
        try {
            when {
                walkStarting -> startForegroundCompat(
                    WALK_NOTIFICATION_ID,
                    buildWalkStartingNotification(),
                    microphone = true,
                    dataSync = transcriptionQueue.hasWork()
                )
                isWalkRecording -> startForegroundCompat(
                    WALK_NOTIFICATION_ID,
                    buildWalkNotification(recording = true),
                    microphone = true,
                    dataSync = transcriptionQueue.hasWork()
                )
                quickLease != null -> startForegroundCompat(
                    NOTIFICATION_ID,
                    buildQuickNotification(),
                    microphone = true,
                    dataSync = transcriptionQueue.hasWork()
                )
                imeGuardLease != null -> startForegroundCompat(
                    GUARD_NOTIFICATION_ID,
                    buildGuardNotification(),
                    microphone = true,
                    dataSync = transcriptionQueue.hasWork()
                )
                transcriptionQueue.hasWork() -> startForegroundCompat(
                    WALK_NOTIFICATION_ID,
                    buildWalkNotification(recording = false, progress = progress),
                    microphone = false,
                    dataSync = true
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "Couldn't refresh dictation foreground state", e)
        }
    }

    /**
     * Non-reference-counted and timed, so the early return prevents stacking, and the lock lapses
     * after MAX_TRANSCRIPTION_DURATION_MS even if it is never released.
     */
    private fun acquireProcessingWakeLock() {
        if (processingWakeLock?.isHeld == true) return
        val power = getSystemService(POWER_SERVICE) as PowerManager
        processingWakeLock = power.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            PROCESSING_WAKE_LOCK_TAG
        ).apply {
            setReferenceCounted(false)
            acquire(MAX_TRANSCRIPTION_DURATION_MS)
        }
        Log.i(TAG, "Processing WakeLock acquired")
    }

    private fun releaseProcessingWakeLock() {
        processingWakeLock?.let { if (it.isHeld) it.release() }
        processingWakeLock = null
    }

    /** Collects the pipeline output for one queued transcription job. */
    internal inner class WalkPipelineCallbacks(
        private val job: TranscriptionQueue.Job,
        private val onDraftPersisted: () -> Unit
    ) : PipelineCallbacks {
        /**
         * Raw and cleaned text are kept separately; the cleaned text wins when it is not blank.
         */
        private var raw = ""
        private var cleaned = ""
        /**
         * The last error the pipeline reported, used only when no transcript came out.
         */
        private var error: String? = null
        override fun onProcessingStarted() = Unit
        override fun onRawTranscript(raw: String) { this.raw = raw }
        override fun onCleanedTranscript(cleaned: String) { this.cleaned = cleaned }
        override fun onRemediationFailed(message: String) = Unit
        override fun onError(message: String) { error = message }
        /**
         * Once the pipeline finishes, a non-blank transcript is saved as a draft named after the
         * WAV and passed on. Otherwise the job fails with the reported error, or with No speech
         * detected.
         */
        override fun onProcessingFinished() {
            if (transcriptionQueue.activeJob()?.id != job.id) {
                Log.i(TAG, "Ignoring stale transcription callback for job ${job.id}")
                return
            }
            // For example, a blank cleaned text and raw text "hello" give "hello"; if both are
            // blank, the error path runs.
            val transcript = cleaned.ifBlank { raw }
            if (transcript.isNotBlank()) {
                val draftSaved = try {
                    RecordingStore.saveDraft(this@DictationService, job.wavFile.nameWithoutExtension, transcript)
                    // markFilePersisted runs only after saveDraft returns without throwing.
                    onDraftPersisted()
                    true
                } catch (e: Exception) {
                    Log.e(TAG, "Couldn't save transcript draft; audio remains recoverable", e)
                    false
                }
                finishTranscriptionJob(job, transcript, draftSaved = draftSaved)
                return
            }
            finishTranscriptionJob(job, error = error ?: "No speech detected")
        }
    }

    /**
     * Posts under one fixed id, so each result replaces the previous one. The collapsed text is
     * cut to 80 characters, while the expanded style shows all of it.
     */
    private fun showResultNotification(text: String, error: Boolean = false) {
        val title = if (error) getString(R.string.notif_recording_text)
        else getString(R.string.notif_transcript_ready)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setContentTitle(title)
            setContentText(text.take(80))
            setStyle(NotificationCompat.BigTextStyle().bigText(text))
            setSmallIcon(R.drawable.ic_notification)
            setAutoCancel(true)
            setContentIntent(openAppIntent())
        }.build()
        getSystemService(NotificationManager::class.java)!!
            .notify(RESULT_NOTIFICATION_ID, notification)
    }

    /**
     * Request code 0 with the immutable flag; every notification in this service opens the app
     * through this intent.
     */
    private fun openAppIntent(): PendingIntent = PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE
    )

    /** Starts the service in the foreground with the microphone and/or data-sync types. */
    private fun startForegroundCompat(
        id: Int,
        notification: Notification,
        microphone: Boolean = true,
        /** Defaults to data sync when the microphone type is not requested. */
        dataSync: Boolean = !microphone
    ) {
        // For example, microphone with queued jobs gives MICROPHONE or DATA_SYNC combined in one
        // value.
        var type = 0
        if (microphone) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (dataSync) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        // Any concrete type is masked to the bits the running platform accepts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (type == 0 || type == -1) {
                startForeground(id, notification, type)
            } else {
                startForeground(id, notification, type and 0x40000fff)
            }
        } else {
            if (type == 0 || type == -1) {
                startForeground(id, notification, type)
            } else {
                startForeground(id, notification, type and 0xff)
            }
        }
    }

    /**
     * Carries no Stop action; a quick capture ends through ACTION_STOP with its session id.
     */
    private fun buildQuickNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setContentTitle(getString(R.string.notif_recording_title))
            setContentText(getString(R.string.notif_recording_text))
            setSmallIcon(R.drawable.ic_notification)
            setOngoing(true)
            setContentIntent(openAppIntent())
        }.build()
    }

    private fun buildWalkNotification(
        recording: Boolean,
        progress: String? = null
    ): Notification {
        // Both walk notifications build the same request code and intent, so they share one Stop
        // PendingIntent that reaches onStartCommand as ACTION_STOP_WALK.
        val stopIntent = PendingIntent.getForegroundService(
            this,
            REQUEST_STOP_WALK,
            Intent(this, DictationService::class.java).setAction(ACTION_STOP_WALK),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setContentTitle(getString(R.string.walk_notif_title))
            setSmallIcon(R.drawable.ic_notification)
            setOngoing(true)
            // Keeps frequent progress updates from alerting again.
            setOnlyAlertOnce(true)
            setContentIntent(openAppIntent())
            if (recording) {
                setUsesChronometer(true)
                // Live recording timer: chronometer counts up from the real start.
                setWhen(walkStartWhenMs)
                setContentText(getString(R.string.walk_notif_recording))
                addAction(0, getString(R.string.walk_notif_stop), stopIntent)
            } else {
                val base = getString(R.string.walk_notif_transcribing)
                // The timer is turned off so that progress text shows instead, for example the
                // base text followed by (2/5).
                setUsesChronometer(false)
                setContentText(if (progress != null) "$base ($progress)" else base)
            }
        }.build()
    }

    /**
     * Same look as the quick notification, but with the keep-alive text and no Stop action.
     */
    private fun buildGuardNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setContentTitle(getString(R.string.notif_recording_title))
            setContentText(getString(R.string.magic_keeping_alive))
            setSmallIcon(R.drawable.ic_notification)
            setOngoing(true)
            setOnlyAlertOnce(true)
            setContentIntent(openAppIntent())
        }.build()

    /** Shows the notification while warming the mic; the chronometer starts once AudioRecord is live. */
    private fun buildWalkStartingNotification(): Notification {
        val stopIntent = PendingIntent.getForegroundService(
            this,
            REQUEST_STOP_WALK,
            Intent(this, DictationService::class.java).setAction(ACTION_STOP_WALK),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setContentTitle(getString(R.string.walk_notif_title))
            setContentText("Starting microphone...")
            setSmallIcon(R.drawable.ic_notification)
            setOngoing(true)
            setOnlyAlertOnce(true)
            setContentIntent(openAppIntent())
            addAction(0, getString(R.string.walk_notif_stop), stopIntent)
        }.build()
    }

    /**
     * Called before each foreground start; creating a channel that already exists is allowed on
     * Android and does not reset user settings.
     */
    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notif_channel_dictation),
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }

    /**
     * Acquires the recording wake lock for an active lease. A lock that is already held changes
     * owner only when its current lease is no longer active; a live owner keeps it, and the
     * newcomer gets nothing. The lock is non-reference-counted with a MAX_WALK_DURATION_MS
     * timeout, so a single release ends it.
     */
    private fun acquireWakeLock(lease: RecordingLease) {
        // Leases already released in the coordinator never get the lock.
        if (!RecordingCoordinator.isActive(lease)) return
        val existing = wakeLock
        if (existing != null && existing.isHeld) {
            if (wakeLockOwner == lease) return
            val current = wakeLockOwner
            if (current != null && RecordingCoordinator.isActive(current)) {
                // Never replace another active owner underneath it. A newly
                // granted lease can safely take over only after the old one is
                // no longer valid.
                Log.w(TAG, "WakeLock remains owned by ${current.owner}; refusing ${lease.owner}")
                return
            }
            // A transfer keeps the held lock and its original timeout; only the owner changes.
            wakeLockOwner = lease
            Log.i(TAG, "WakeLock ownership transferred to ${lease.owner}")
            return
        }
        val power = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG).apply {
            setReferenceCounted(false)
            acquire(MAX_WALK_DURATION_MS)
        }
        wakeLockOwner = lease
        Log.i(TAG, "WakeLock acquired (held=${wakeLock?.isHeld})")
    }

    /**
     * Only the recorded owner may release, so a late release from an ended session leaves the
     * newer owner's lock held.
     */
    private fun releaseWakeLock(lease: RecordingLease) {
        if (wakeLockOwner != lease) {
            Log.i(TAG, "Ignoring wake-lock release from stale ${lease.owner} lease")
            return
        }
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        wakeLockOwner = null
    }

    private var audioFocusRequest: AudioFocusRequest? = null
    private var audioFocusOwner: RecordingLease? = null

    /**
     * Takes exclusive transient focus for speech capture. A request owned by another still-active
     * lease is left in place, while one left by a released lease is replaced. In this service only
     * the walk start calls it.
     */
    private fun requestAudioFocus(lease: RecordingLease) {
        if (!RecordingCoordinator.isActive(lease)) return
        val currentOwner = audioFocusOwner
        if (audioFocusRequest != null && currentOwner != null && RecordingCoordinator.isActive(currentOwner)) {
            if (currentOwner != lease) {
                Log.w(TAG, "Audio focus remains owned by ${currentOwner.owner}")
            }
            return
        }
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener {
                // Focus changes are ignored.
            }
            .build()

        // The owner is recorded whatever the request result, which is only logged, so
        // releaseAudioFocus can still abandon it.
        audioFocusRequest = request
        audioFocusOwner = lease
        val result = audioManager.requestAudioFocus(request)
        Log.i(TAG, "Audio focus request result=$result")
    }

    /**
     * Abandons focus only for the lease that requested it; releases from other leases, such as a
     * quick capture in finishSession, do nothing.
     */
    private fun releaseAudioFocus(lease: RecordingLease) {
        if (audioFocusOwner != lease) return
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        audioFocusRequest?.let {
            audioManager.abandonAudioFocusRequest(it)
        }
        audioFocusRequest = null
        audioFocusOwner = null
    }

    /**
     * Replaces any earlier watchdog, so only the latest walk start is checked.
     */
    private fun scheduleWatchdog(expectedFile: File) {
        watchdog?.let { mainHandler.removeCallbacks(it) }
        watchdog = Runnable { watchdogCheck(expectedFile) }
            .also { mainHandler.postDelayed(it, WATCHDOG_DELAY_MS) }
    }

    /**
     * Runs once, WATCHDOG_DELAY_MS after a walk start. With bytes flowing while still starting, it
     * confirms the start; with no bytes or a read error, it fails the capture. A confirmed
     * recording with bytes and no error is left alone.
     */
    private fun watchdogCheck(expectedFile: File) {
        if (!isWalkRecording && !walkStarting) return
        val bytes = recorder.bytesWritten
        val readError = recorder.lastError
        Log.i(TAG, "Watchdog: bytesWritten=$bytes file=${expectedFile.length()} wakeLock=${wakeLock?.isHeld} readErr=$readError")
        // The start is confirmed only once audio bytes are flowing.
        if (bytes > 0L && walkStarting) {
            confirmWalkRecordingStarted(expectedFile)
        } else if (bytes <= 0L || readError != null) {
            walkError(readError ?: "No audio captured (mic blocked?)")
        }
    }

    /**
     * A second call after the walk is recording returns at once. The file check rejects callbacks
     * from a capture that was replaced or stopped, since currentPcmFile is cleared on stop.
     */
    private fun confirmWalkRecordingStarted(expectedFile: File) {
        if (!walkStarting && isWalkRecording) return
        if (currentPcmFile != expectedFile || recorder.bytesWritten <= 0L) return
        walkStarting = false
        isWalkRecording = true
        // Wall-clock time drives the notification chronometer, while elapsedRealtime, which clock
        // changes do not shift, goes to WalkTalkState.
        walkStartWhenMs = System.currentTimeMillis()
        WalkTalkState.recording = true
        WalkTalkState.startRealtimeMs = SystemClock.elapsedRealtime()
        WalkTalkState.status = "Recording"
        Log.i(TAG, "Walk recording confirmed -> ${expectedFile.absolutePath}; bytes=${recorder.bytesWritten}")
        try {
            startForegroundCompat(
                WALK_NOTIFICATION_ID,
                buildWalkNotification(recording = true),
                dataSync = transcriptionQueue.hasWork()
            )
        } catch (e: Exception) {
            Log.w(TAG, "Couldn't update walk recording notification", e)
        }
    }

    /**
     * Common failure path: it resets both walk flags, reports the reason, and stops the recorder.
     * The file is discarded only when the result is Empty, so any captured audio stays for
     * Recover. Without a lease it still stops the service if idle.
     */
    private fun walkError(reason: String) {
        Log.e(TAG, "Walk error: $reason")
        walkStarting = false
        isWalkRecording = false
        val lease = walkLease
        WalkTalkState.recording = false
        WalkTalkState.status = "Error: $reason"
        val outcome = recorder.stopStreaming()
        if (outcome is StreamingStopResult.Empty) outcome.pcmFile?.let(RecordingStore::discardRecording)
        currentPcmFile = null
        showResultNotification(reason, error = true)
        if (lease != null) {
            finishSession(lease)
        } else {
            stopIfNoActiveOwner()
        }
    }

    companion object {
        private const val TAG = "DictationService"
        const val ACTION_START = "com.belnevex.voice.action.START_DICTATION"
        const val ACTION_STOP = "com.belnevex.voice.action.STOP_DICTATION"
        const val ACTION_START_WALK = "com.belnevex.voice.action.START_WALK"
        const val ACTION_STOP_WALK = "com.belnevex.voice.action.STOP_WALK"
        const val ACTION_RECOVER = "com.belnevex.voice.action.RECOVER_WALK"
        const val ACTION_GUARD_START = "com.belnevex.voice.action.IME_GUARD_START"
        const val ACTION_GUARD_STOP = "com.belnevex.voice.action.IME_GUARD_STOP"
        const val EXTRA_QUICK_SESSION_ID = "com.belnevex.voice.extra.QUICK_SESSION_ID"
        const val EXTRA_GUARD_LEASE_ID = "com.belnevex.voice.extra.GUARD_LEASE_ID"
        /**
         * Marks a missing lease id extra; both guard handlers reject it.
         */
        private const val NO_LEASE_ID = -1L

        /**
         * Each mode has its own notification id; the walk id is also reused for transcription
         * progress.
         */
        private const val NOTIFICATION_ID = 1001
        private const val WALK_NOTIFICATION_ID = 1002
        private const val RESULT_NOTIFICATION_ID = 1003
        private const val GUARD_NOTIFICATION_ID = 1004
        private const val REQUEST_STOP_WALK = 20
        private const val CHANNEL_ID = "dictation"
        private const val WAKE_LOCK_TAG = "AcmeDictate:WalkTalk"
        private const val PROCESSING_WAKE_LOCK_TAG = "AcmeDictate:Transcription"
        /**
         * One hour (3,600,000 ms) for the recording wake lock, and two hours for the processing
         * one.
         */
        private const val MAX_WALK_DURATION_MS = 60L * 60L * 1000L
        private const val MAX_TRANSCRIPTION_DURATION_MS = 2L * 60L * 60L * 1000L
        /**
         * Four seconds after a walk start, the watchdog decides whether audio is flowing.
         */
        private const val WATCHDOG_DELAY_MS = 4000L

        /**
         * Readable from other threads; only this service changes it.
         */
        @Volatile
        var isImeGuarding = false
            private set

        /**
         * Becomes true only once bytes are flowing, not when the start is requested.
         */
        @Volatile var isWalkRecording = false
            private set

        /** Clears the checkpoint of the pipeline held in [pipeline] once the job's draft is saved. */
        internal fun markPipelineFilePersisted(pipeline: Ref.ObjectRef<*>, job: TranscriptionQueue.Job) =
            (pipeline.element as DictationPipeline).markFilePersisted(job.wavFile)
    }
}
