/*
 * Captures 16 kHz, 16-bit mono microphone audio on a background thread. The audio goes either into
 * an in-memory buffer that is returned as WAV bytes, or is appended straight to a raw capture
 * file. Both start paths run startInternal, which attaches and marks the capture file, checks the
 * permission, and builds and starts an AudioRecord; only then does it set isRecording and launch
 * the read loop. The loop and the caller share isRecording, the sink and pcmBuffer. A capture ends
 * only through stop or stopStreaming, which shut the thread down in escalating steps before
 * releasing file marks and leases. A thread that outlives every join keeps its reference, which
 * blocks any new start until it exits.
 */
package com.belnevex.voice.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Records 16-bit mono PCM from the microphone, into memory or streamed to a capture file. */
internal class AudioRecorder(private val context: Context) {

    /**
     * Assigned only after startRecording succeeds, so the failure paths in startInternal release
     * their local record instead.
     */
    private var audioRecord: AudioRecord? = null
    /**
     * Filled by the capture thread on the in-memory path only; reset at each in-memory start and
     * read by stop after the thread shutdown.
     */
    private val pcmBuffer = ByteArrayOutputStream()
    /**
     * Volatile because the capture thread polls it on every loop pass; clearing it is how a stop
     * asks the loop to end.
     */
    @Volatile private var isRecording = false
    /**
     * Kept while the thread is still alive after a stop, so startInternal can refuse to start on
     * top of it.
     */
    private var recordingThread: Thread? = null
    private var activeCaptureFile: File? = null
    /**
     * Both the buffered sink and its underlying stream are kept, so a forced stop can close the
     * stream beneath a blocked write.
     */
    private var fileSink: BufferedOutputStream? = null
    private var fileSinkStream: FileOutputStream? = null

    /** Why the most recent start()/stop() failed, for a user-visible message. */
    @Volatile var lastError: String? = null
        private set

    /**
     * Counts bytes written to the capture file only; the in-memory path leaves it at 0 after
     * startInternal resets it.
     */
    @Volatile var bytesWritten: Long = 0
        private set

    /**
     * IDLE means nothing was running, CLEAN means the thread ended within the first join, and
     * FORCED_SAFE means the recorder had to be released to unblock it.
     */
    enum class ThreadShutdown { IDLE, CLEAN, FORCED_SAFE }

    // Lease held only while recording to the in-memory buffer. While streaming
    // to a capture file, the caller's lease owns mutual exclusion instead.
    private var inMemoryLease: RecordingLease? = null

    /**
     * Start recording to the in-memory buffer. Returns false if the recorder
     * is already running, the microphone permission is missing, or another
     * capture owner currently holds the lock. Check [lastError] for why.
     */
    fun start(): Boolean {
        val lease = when (val claim = RecordingCoordinator.tryAcquire(RecordingOwner.FULL_QUICK)) {
            is RecordingClaim.Busy -> {
                lastError = "Busy with ${claim.owner.name.lowercase()}"
                return false
            }
            is RecordingClaim.Granted -> claim.lease
        }
        // Stored before startInternal so that stop can release it later; if the start fails, it is
        // released right here instead.
        inMemoryLease = lease
        val started = startInternal(
            captureFile = null,
            onError = null,
            freeSpaceBytes = null,
        )
        if (!started) {
            RecordingCoordinator.release(lease)
            inMemoryLease = null
        }
        return started
    }

    /**
     * Start recording directly to a raw capture file. Bytes are appended
     * and flushed as read from [AudioRecord] — nothing is buffered in memory
     * and no WAV header is written during the capture. [onError] is invoked
     * (off the main thread) if a write fails, the microphone read fails, or
     * storage falls below the floor; bytes already on disk are left intact for
     * [stopStreaming] to recover. [onProgress] fires once, after the first
     * bytes reach the file.
     */
    fun startStreaming(
        pcmFile: File,
        lease: RecordingLease,
        onError: ((String) -> Unit)? = null,
        freeSpaceBytes: (() -> Long)? = null,
        onProgress: ((Long) -> Unit)? = null,
    ): Boolean = startInternal(pcmFile, onError, freeSpaceBytes, onProgress, lease = lease)

    /**
     * When [captureFile] is given, [lease] must be able to attach it through
     * [RecordingCoordinator]; otherwise the capture goes to the in-memory buffer.
     */
    private fun startInternal(
        captureFile: File?,
        onError: ((String) -> Unit)?,
        freeSpaceBytes: (() -> Long)?,
        onProgress: ((Long) -> Unit)? = null,
        lease: RecordingLease? = null,
    ): Boolean {
        val existingThread = recordingThread
        // A live thread with isRecording false means an earlier stop timed out and its loop has
        // not exited yet, so starting now would run two readers.
        if (existingThread != null && existingThread.isAlive && !isRecording) {
            lastError = "Previous recorder shutdown is still completing"
            captureFile?.let(RecordingStore::markCaptureInactive)
            return false
        }
        if (existingThread != null && !existingThread.isAlive) recordingThread = null
        // A repeat call for the same capture file counts as success while its lease is still
        // active; any other start during a recording fails.
        if (isRecording) {
            val sameCapture = captureFile != null && captureFile == activeCaptureFile
            val stillOwnsRecording = lease == null || RecordingCoordinator.isActive(lease)
            if (sameCapture && stillOwnsRecording) return true
            lastError = "Another capture is already active"
            captureFile?.let(RecordingStore::markCaptureInactive)
            return false
        }
        lastError = null
        // A file capture needs a lease that RecordingCoordinator lets attach the file; a missing
        // lease fails the same way.
        if (captureFile != null && (lease == null || !RecordingCoordinator.attachFile(lease, captureFile))) {
            lastError = "Recording lease does not own ${captureFile.name}"
            RecordingStore.markCaptureInactive(captureFile)
            return false
        }
        activeCaptureFile = captureFile
        captureFile?.let(RecordingStore::markCaptureActive)
        // Undoes markCaptureActive on each later failure; leases are left to the caller, as start
        // does.
        fun failAndReleaseCaptureOwnership(message: String) {
            lastError = message
            activeCaptureFile?.let(RecordingStore::markCaptureInactive)
            activeCaptureFile = null
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            failAndReleaseCaptureOwnership("Record audio permission missing")
            return false
        }

        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns a negative error code when the device rejects the format, so
        // any non-positive value aborts the start.
        if (minBuf <= 0) {
            failAndReleaseCaptureOwnership("AudioRecord min buffer unavailable: $minBuf")
            return false
        }

        val record = try {
            // The recorder's internal buffer is four times the minimum, while each read below
            // takes only minBuf bytes.
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBuf * 4,
            )
        } catch (e: SecurityException) {
            failAndReleaseCaptureOwnership("Microphone permission denied: ${e.message}")
            return false
        } catch (e: IllegalArgumentException) {
            failAndReleaseCaptureOwnership("AudioRecord init failed: ${e.message}")
            return false
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            failAndReleaseCaptureOwnership("AudioRecord failed to initialize")
            return false
        }

        bytesWritten = 0
        if (captureFile != null) {
            try {
                // Opened in append mode, so restarting on an existing file adds to its bytes
                // instead of truncating them; the raw stream is kept for a forced shutdown.
                fileSink = BufferedOutputStream(FileOutputStream(captureFile, true).also { fileSinkStream = it }, 64 * 1024)
            } catch (e: IOException) {
                record.release()
                failAndReleaseCaptureOwnership("Couldn't open capture file: ${e.message}")
                return false
            }
        } else {
            fileSink = null
            // Clears audio left over from the previous in-memory capture.
            pcmBuffer.reset()
        }

        try {
            // The microphone can still be refused after construction, so
            // startRecording may throw as well.
            record.startRecording()
        } catch (e: SecurityException) {
            closeFileSink()
            record.release()
            failAndReleaseCaptureOwnership("Microphone permission denied: ${e.message}")
            return false
        } catch (e: IllegalStateException) {
            closeFileSink()
            record.release()
            failAndReleaseCaptureOwnership("AudioRecord start failed: ${e.message}")
            return false
        }
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            closeFileSink()
            record.release()
            failAndReleaseCaptureOwnership("AudioRecord did not enter recording state")
            return false
        }
        // Set only here, after every step has succeeded, so each early return leaves the recorder
        // idle.
        audioRecord = record
        isRecording = true

        val thread = Thread {
            // Each read returns at most minBuf bytes; at 16,000 two-byte samples per second, the
            // stream runs at 32,000 bytes each second.
            val buffer = ByteArray(minBuf)
            // Captured once so the loop keeps its own reference; if a stop closes the sink, the
            // next write throws and ends the loop.
            val sink = fileSink
            var failureMessage: String? = null
            var progressReported = false
            var sinceSpaceCheck = 0L
            while (isRecording) {
                val read = record.read(buffer, 0, buffer.size)
                // A read of 0 just polls again; a negative value is an AudioRecord error code and
                // ends the capture.
                if (read <= 0) {
                    if (read < 0) {
                        lastError = "AudioRecord.read returned $read"
                        failureMessage = "Microphone error — recording stopped, everything so far is saved"
                        break
                    }
                    continue
                }
                if (sink != null) {
                    try {
                        sink.write(buffer, 0, read)
                        // Flushed after every chunk so the bytes reach the file right away, which
                        // leaves the 64 KiB buffer holding at most one read.
                        sink.flush()
                    } catch (e: IOException) {
                        lastError = "Disk write failed: ${e.message}"
                        failureMessage = "Storage full — recording stopped, everything so far is saved"
                        break
                    }
                    bytesWritten += read
                    if (!progressReported) {
                        progressReported = true
                        onProgress?.invoke(bytesWritten)
                    }
                    sinceSpaceCheck += read
                    // The interval is 10 × 16,000 × 1 × 2 = 320,000 bytes, so free space is
                    // sampled about every ten seconds of audio. Streaming stops below 15 MiB
                    // (15,728,640 bytes).
                    if (freeSpaceBytes != null && sinceSpaceCheck >= SPACE_CHECK_INTERVAL_BYTES) {
                        sinceSpaceCheck = 0L
                        if (freeSpaceBytes() < MIN_FREE_BYTES) {
                            lastError = "Low disk space"
                            failureMessage = "Storage almost full — recording stopped, everything so far is saved"
                            break
                        }
                    }
                } else {
                    pcmBuffer.write(buffer, 0, read)
                }
            }
            // A stop clears isRecording before the loop ends, so onError fires only for failures
            // the loop hit on its own, not during a requested stop.
            val errorForMessage = if (isRecording) onError else null
            if (failureMessage != null && errorForMessage != null) {
                errorForMessage(failureMessage)
            }
        }.also { it.start() }
        recordingThread = thread
        return true
    }

    private fun closeFileSink() {
        fileSink?.closeSink()
        fileSink = null
    }

    /**
     * Each step swallows its exception, so closing the sink never prevents the rest of a stop.
     */
    private fun BufferedOutputStream.closeSink() {
        try { flush() } catch (_: Exception) {}
        try { close() } catch (_: Exception) {}
    }

    /**
     * Shuts down in escalating steps. It first clears the flag and stops the recorder to unblock
     * read, then joins for up to 2 s. If the thread is still alive, it releases the recorder,
     * interrupts and joins for 1 s. Finally it closes the file stream and sink, interrupts and
     * joins for 500 ms, so the worst case waits 3.5 s.
     */
    private fun stopRecordingThread(): ThreadShutdown {
        val thread = recordingThread
        val record = audioRecord
        if (!isRecording && thread == null && record == null) return ThreadShutdown.IDLE
        isRecording = false
        var shutdown = ThreadShutdown.CLEAN
        // stop throws IllegalStateException on a recorder that is not initialized; that exception
        // is ignored so the shutdown continues.
        record?.let { try { it.stop() } catch (_: IllegalStateException) {} }
        thread?.join(STOP_JOIN_TIMEOUT_MS)
        if (thread?.isAlive == true) {
            shutdown = ThreadShutdown.FORCED_SAFE
            Log.w(TAG, "Capture thread still blocked after AudioRecord.stop(); releasing recorder")
            record?.release()
            // Nulled here so the release step at the end does not release the recorder a second
            // time.
            audioRecord = null
            thread.interrupt()
            thread.join(STOP_JOIN_FALLBACK_MS)
        }
        // As a last resort, closing the sink makes a pending write fail. The bytes already flushed
        // stay on disk. The file stream underneath is closed first: the buffered sink's flush and
        // close wait for the lock that the blocked write holds.
        if (thread?.isAlive == true) {
            try { fileSinkStream?.close() } catch (_: IOException) {}
            closeFileSink()
            thread.interrupt()
            thread.join(STOP_JOIN_AFTER_CLOSE_MS)
            lastError = "Recorder shutdown timed out; raw capture closed and preserved"
            Log.e(TAG, lastError!!)
        }
        // A thread that is still alive stays referenced, which makes startInternal refuse the next
        // start.
        if (thread == null || !thread.isAlive) recordingThread = null
        // audioRecord is still set here only when no forced release happened above.
        if (audioRecord != null) {
            record?.release()
            audioRecord = null
        }
        return shutdown
    }

    /**
     * Returns WAV bytes from the in-memory buffer, or null when nothing was captured or the
     * shutdown was not CLEAN; IDLE also counts as not clean.
     */
    fun stop(): ByteArray? {
        val shutdown = stopRecordingThread()
        closeFileSink()
        releaseCaptureOwnership()
        // The in-memory lease is released only after the thread shutdown steps have run.
        inMemoryLease?.let(RecordingCoordinator::release)
        inMemoryLease = null
        if (shutdown != ThreadShutdown.CLEAN) return null
        val pcm = pcmBuffer.toByteArray()
        if (pcm.isEmpty()) return null
        return pcmToWav(pcm)
    }

    /**
     * Stop and classify the raw capture: idle, empty, stopped, or recoverable
     * after a forced or uncertain shutdown.
     */
    fun stopStreaming(): StreamingStopResult {
        // Read before releaseCaptureOwnership clears it, because the result needs the file.
        val file = activeCaptureFile
        val shutdown = stopRecordingThread()
        closeFileSink()
        releaseCaptureOwnership()
        return when {
            file == null -> StreamingStopResult.Idle
            // An empty file is reported as Empty even after a forced shutdown, because the payload
            // check comes before the shutdown check.
            !RecordingStore.hasAudioPayload(file) -> StreamingStopResult.Empty(file)
            // A non-CLEAN result other than FORCED_SAFE can only be IDLE with a file still set,
            // and it is reported with the uncertain-state reason.
            shutdown != ThreadShutdown.CLEAN -> StreamingStopResult.Recoverable(
                pcmFile = file,
                bytesWritten = bytesWritten,
                reason = if (shutdown == ThreadShutdown.FORCED_SAFE) {
                    "Recorder required forced shutdown; raw audio preserved"
                } else {
                    "Recorder state was uncertain; raw audio preserved"
                },
            )
            else -> StreamingStopResult.Stopped(file, bytesWritten)
        }
    }

    private fun releaseCaptureOwnership() {
        activeCaptureFile?.let(RecordingStore::markCaptureInactive)
        activeCaptureFile = null
    }

    private fun pcmToWav(pcm: ByteArray): ByteArray {
        // Builds a 44-byte RIFF/WAVE header in little-endian order, and the RIFF size excludes its
        // own first 8 bytes. For example, one second of audio (32,000 PCM bytes) gives a RIFF size
        // of 32,036, a byte rate of 32,000 and a block align of 2.
        val headerSize = 44
        val totalSize = pcm.size + headerSize - 8
        val byteRate = SAMPLE_RATE * CHANNELS * BYTES_PER_SAMPLE
        val header = ByteBuffer.allocate(headerSize).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray(Charsets.US_ASCII))
            putInt(totalSize)
            put("WAVE".toByteArray(Charsets.US_ASCII))
            put("fmt ".toByteArray(Charsets.US_ASCII))
            // A chunk size of 16 and a format tag of 1 mark plain PCM in the fmt chunk.
            putInt(16)
            putShort(1)
            putShort(CHANNELS.toShort())
            putInt(SAMPLE_RATE)
            putInt(byteRate)
            putShort((CHANNELS * BYTES_PER_SAMPLE).toShort())
            putShort((BYTES_PER_SAMPLE * 8).toShort())
            put("data".toByteArray(Charsets.US_ASCII))
            putInt(pcm.size)
        }.array()

        return header + pcm
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        private const val CHANNELS = 1
        private const val BYTES_PER_SAMPLE = 2
        /**
         * Wait limits for the three escalating joins in stopRecordingThread.
         */
        private const val STOP_JOIN_TIMEOUT_MS = 2_000L
        private const val STOP_JOIN_FALLBACK_MS = 1_000L
        private const val STOP_JOIN_AFTER_CLOSE_MS = 500L
        // How often the streaming path samples free disk space while writing.
        private const val SPACE_CHECK_INTERVAL_BYTES = 10L * SAMPLE_RATE * CHANNELS * BYTES_PER_SAMPLE // 10s
        // Streaming stops once free space drops below this.
        private const val MIN_FREE_BYTES = 15L * 1024 * 1024
        private const val TAG = "AudioRecorder"
    }
}
