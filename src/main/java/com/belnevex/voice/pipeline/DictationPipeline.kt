/*
 * Turns a WAV recording, given as bytes or as a file, into a transcript using either the on-device
 * engine or a cloud provider, then optionally sends it for LLM cleanup, reporting each stage
 * through PipelineCallbacks. process and processFile each wrap a transcription lambda and pass it
 * to processInternal. processInternal checks the model, network and keys, then launches one
 * coroutine on a main-thread scope that is guarded by stall watchdogs. A shared AtomicBoolean lets
 * exactly one of the watchdogs or the final cleanup step deliver onProcessingFinished for a
 * launched run. On the cloud path, files are split into overlapping chunks, and progress is
 * checkpointed to disk so a later run on the same file can resume; markFilePersisted clears that
 * checkpoint.
 */
package com.belnevex.voice.pipeline

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log
import app.cleanup.GeminiClient
import cloud.GroqClient
import app.cleanup.TextCleaner
import app.voice2.ApiKeyRepository
import app.voice2.LlmProvider
import app.voice2.TranscriptionProvider
import app.PrefsProvider
import com.belnevex.voice.audio.RecordingStore
import com.belnevex.voice.stt.OfflineSttEngine
import com.belnevex.voice.stt.TranscriptMerger
import com.belnevex.voice.stt.WavPcmReader
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

/**
 * Orchestrates raw STT → optional LLM cleanup.
 */
class DictationPipeline(context: Context, private val callbacks: PipelineCallbacks) {

    private val appContext = context.applicationContext
    /**
     * Supplies the transcription and cleanup providers and their keys; every provider and key
     * lookup below goes through it.
     */
    private val keyStore = ApiKeyRepository(appContext.applicationContext)
    private val voicePrefs = PrefsProvider.getPreferences(appContext)
    private val pipelineJob = SupervisorJob()
    /**
     * Every callback runs on the main thread. Because the parent is a SupervisorJob, one failed
     * run does not cancel other runs launched on this scope.
     */
    private val scope = CoroutineScope(pipelineJob + Dispatchers.Main.immediate)
    /**
     * Constructed on first use. offlineSttPath touches it whenever forceOffline is true, so a
     * forced-offline request builds it even if the run then goes to the cloud.
     */
    private val offlineStt by lazy { OfflineSttEngine(appContext) }
    private val checkpointStore by lazy { TranscriptionCheckpointStore(File(appContext.filesDir, "transcription_checkpoints")) }

    /**
     * Set only after a non-blank raw transcript has been delivered through onRawTranscript, so it
     * keeps the previous run's value when a run fails.
     */
    private var lastRawTranscript: String = ""
    private var lastExistingText: String = ""

    /**
     * lastExistingText is recorded just before each run launches, so it reflects the latest run
     * that passed the pre-checks.
     */
    fun lastExistingSnapshot(): String = lastExistingText
    fun lastInjectedRaw(): String = lastRawTranscript

    /** Replace mode: returns the cleaned text unchanged. */
    fun buildReplaceText(cleanedFullText: String): String = cleanedFullText

    /**
     * Requires both the internet and the validated capability, so a network that is connected but
     * not validated counts as offline and makes the cloud path fail early.
     */
    private fun isOnline(): Boolean {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * The byte count is passed only for logging, together with the source label "memory".
     */
    fun process(
        wavBytes: ByteArray,
        existingText: String,
        forceOffline: Boolean = false,
        autoCleanupOverride: Boolean? = null,
    ) {
        // This lambda runs inside the launched coroutine. Calling heartbeat first resets the stall
        // watchdog before the potentially long transcription starts.
        processInternal(existingText, forceOffline, { heartbeat ->
            heartbeat()
            if (offlineSttPath(forceOffline)) offlineStt.transcribe(wavBytes)
            else {
                val provider = keyStore.transcriptionProvider()
                val key = keyStore.transcriptionKey(keyStore.transcriptionProvider())
                    ?: throw IllegalStateException("Missing transcription key")
                // The in-memory cloud path sends one request, with no chunking and no
                // checkpointing, and retries once on an IOException.
                withContext(Dispatchers.IO) {
                    transcribeCloud(provider, key, wavBytes, whisperVocabPrompt())
                }
            }
        }, autoCleanupOverride, "memory", wavBytes.size.toLong())
    }

    /**
     * onProgress receives a 1-based chunk index and the planned total, for example (2, 3) while
     * the second of three chunks is being sent.
     */
    fun processFile(
        wavFile: File,
        existingText: String,
        forceOffline: Boolean = false,
        autoCleanupOverride: Boolean? = null,
        onProgress: ((Int, Int) -> Unit)? = null,
    ) {
        processInternal(existingText, forceOffline, { heartbeat ->
            heartbeat()
            // Progress callbacks also count as liveness for the stall watchdog.
            val heartbeatProgress: (Int, Int) -> Unit = { chunk, total ->
                heartbeat()
                onProgress?.invoke(chunk, total)
            }
            // The offline engine reads the file itself. The cloud path chunks it and saves a
            // checkpoint after each chunk.
            if (offlineSttPath(forceOffline)) offlineStt.transcribeFile(wavFile, heartbeatProgress)
            else withContext(Dispatchers.IO) { transcribeFileCloudChunked(wavFile, heartbeatProgress) }
        }, autoCleanupOverride, "file", wavFile.length())
    }

    /**
     * Call this once the result has been saved. Until then, a checkpoint left from this file lets
     * a later processFile call skip the chunks already sent.
     */
    fun markFilePersisted(wavFile: File) {
        checkpointStore.clear(wavFile)
    }

    /**
     * Pre-checks that fail report onError and then onProcessingFinished without ever calling
     * onProcessingStarted, and no coroutine is launched in that case.
     */
    private fun processInternal(
        existingText: String,
        forceOffline: Boolean,
        transcribe: suspend (heartbeat: () -> Unit) -> String?,
        autoCleanupOverride: Boolean? = null,
        sourceKind: String,
        sourceBytes: Long,
    ) {
        val offline = offlineSttPath(forceOffline)
        // An explicit override takes precedence over the stored preference, and the preference
        // defaults to false when unset.
        val autoCleanup = autoCleanupOverride ?: voicePrefs.prefs.getBoolean("auto_cleanup_enabled", false)
        if (offline && !offlineStt.isModelAvailable()) {
            callbacks.onError("On-device model not installed (see setup)")
            callbacks.onProcessingFinished()
            return
        }
        if (!offline) {
            if (!isOnline()) {
                callbacks.onError("No network connection")
                callbacks.onProcessingFinished()
                return
            }
            // A cleanup key is required only when cleanup will run. Without auto-cleanup, a
            // transcription key alone is enough.
            val hasKeys = keyStore.hasTranscriptionKey() && (!autoCleanup || !keyStore.cleanupKey().isNullOrBlank())
            if (!hasKeys) {
                callbacks.onError(missingKeyMessage(autoCleanup))
                callbacks.onProcessingFinished()
                return
            }
        }
        lastExistingText = existingText
        // Whichever of the two watchdogs or the final step flips this first is the only one that
        // delivers the terminal onProcessingFinished.
        val terminalDelivered = AtomicBoolean(false)
        // The job starts lazily so that processingJob is assigned before its body runs. With
        // Main.immediate, an eager start could run the body and its watchdog callbacks before the
        // variable is set.
        lateinit var processingJob: Job
        processingJob = scope.launch(start = CoroutineStart.LAZY) {
            val startedAt = SystemClock.elapsedRealtime()
            callbacks.onProcessingStarted()
            // When this watchdog fires, it claims the terminal flag, reports the timeout, finishes
            // processing and cancels the job. The cancellation then reaches the catch below, which
            // sees the flag already taken.
            val livenessWatchdog = TranscriptionLivenessWatchdog(scope, TRANSCRIPTION_STALL_TIMEOUT_MS) {
                if (terminalDelivered.compareAndSet(false, true)) {
                    try {
                        callbacks.onError(TRANSCRIPTION_TIMEOUT_MESSAGE)
                    } finally {
                        callbacks.onProcessingFinished()
                        processingJob.cancel()
                    }
                }
            }
            try {
                val transcribeStartMs = SystemClock.elapsedRealtime()
                Log.i(TAG, "Pipeline STT start: engine=${if (offline) "offline" else keyStore.transcriptionProvider().name} " +
                    "source=$sourceKind inputBytes=$sourceBytes")
                // The transcription watchdog is finished as soon as STT returns, so the cleanup
                // step below is timed separately by its own watchdog.
                val rawText = TranscriptSanity.usable(transcribe(livenessWatchdog::heartbeat))
                livenessWatchdog.finish()
                Log.i(TAG, "Pipeline STT accepted: engine=${if (offline) "offline" else keyStore.transcriptionProvider().name} " +
                    "source=$sourceKind durationMs=${SystemClock.elapsedRealtime() - transcribeStartMs}")
                if (rawText.isNullOrBlank()) {
                    callbacks.onError("No clear speech detected")
                } else {
                    // GenuineRawText.fromRecognizer is applied only when cleanup is off; with
                    // cleanup on, the sanitised text goes to the LLM unchanged. If fromRecognizer
                    // returns blank, the result is reported as no speech.
                    val finalRaw = if (autoCleanup) rawText else GenuineRawText.fromRecognizer(rawText)
                    if (finalRaw.isNullOrBlank()) {
                        callbacks.onError("No clear speech detected")
                    } else {
                        lastRawTranscript = finalRaw
                        callbacks.onRawTranscript(finalRaw)
                        // The pre-launch network and key checks only run on the cloud path, so an
                        // offline run re-checks the network and the cleanup key here before
                        // attempting cleanup.
                        val shouldCleanup = autoCleanup && (!offline || (isOnline() &&
                            !keyStore.cleanupKey().isNullOrBlank()))
                        if (shouldCleanup) {
                            // The raw transcript has already been delivered at this point, so a
                            // cleanup stall reports onRemediationFailed rather than onError.
                            val cleanupWatchdog = TranscriptionLivenessWatchdog(
                                scope,
                                CLEANUP_STALL_TIMEOUT_MS,
                            ) {
                                if (terminalDelivered.compareAndSet(false, true)) {
                                    try {
                                        callbacks.onRemediationFailed(
                                            CLEANUP_TIMEOUT_MESSAGE,
                                        )
                                    } finally {
                                        callbacks.onProcessingFinished()
                                        processingJob.cancel()
                                    }
                                }
                            }
                            try {
                                val fullText = withContext(Dispatchers.IO) {
                                    remediateWithFallback(existingText, finalRaw)
                                }
                                cleanupWatchdog.finish()
                                // A blank cleanup result produces no onCleanedTranscript call, and
                                // the raw transcript stays as the only result.
                                if (fullText.isNotBlank()) callbacks.onCleanedTranscript(fullText)
                            } catch (e: CancellationException) {
                                cleanupWatchdog.finish()
                                throw e
                            } catch (e: Exception) {
                                cleanupWatchdog.finish()
                                Log.w(TAG, "Remediation failed after successful STT", e)
                                callbacks.onRemediationFailed(e.message ?: "Cleanup unavailable")
                            }
                        }
                    }
                }
            } catch (e: CancellationException) {
                // If a watchdog has already delivered the terminal callbacks and cancelled the
                // job, the cancellation is swallowed. Any other cancellation, such as one from
                // cancel(), propagates, and the finally block still runs.
                if (!terminalDelivered.get()) throw e
            } catch (e: Exception) {
                val elapsedMs = SystemClock.elapsedRealtime() - startedAt
                Log.e(
                    TAG,
                    "Pipeline failed: source=$sourceKind durationMs=$elapsedMs error=${TranscriptionFailurePolicy.diagnosticCode(e)}",
                )
                callbacks.onError(TranscriptionFailurePolicy.userMessage(e))
            } finally {
                // This also stops the transcription watchdog on exit paths where STT threw before
                // the earlier finish call.
                livenessWatchdog.finish()
                if (terminalDelivered.compareAndSet(false, true)) {
                    callbacks.onProcessingFinished()
                }
            }
        }
        // Starts the body only now, after processingJob has been assigned.
        processingJob.start()
    }

    /**
     * forceOffline selects the on-device engine only when its model is installed; otherwise it
     * returns false and the run goes to the cloud. Without forcing, the preference decides, and a
     * missing model is then reported by processInternal.
     */
    private fun offlineSttPath(forceOffline: Boolean): Boolean =
        if (forceOffline) offlineStt.isModelAvailable()
        else voicePrefs.prefs.getBoolean("offline_stt_enabled", false)

    private suspend fun remediateWithFallback(existingText: String, rawText: String): String {
        val provider = keyStore.cleanupProvider()
        val apiKey = keyStore.cleanupKey() ?: throw IllegalStateException("Missing cleanup API key")
        // A blank stored prompt is treated the same as no custom prompt.
        val customPrompt = voicePrefs.prefs.getString("custom_cleanup_prompt", null)?.takeIf { !it.isNullOrBlank() }
        val vocab = voicePrefs.getCustomVocab()
        return try {
            val cleaner = TextCleaner(
                apiKey = apiKey,
                llmProvider = provider,
                customPrompt = customPrompt,
                customVocab = vocab,
            )
            withContext(Dispatchers.IO) {
                cleaner.extractGeminiText(existingText, rawText)
            }
        } catch (e: Exception) {
            // Only a Groq transcription key can serve as the fallback cleanup key.
            val groqKey = keyStore.transcriptionKey(keyStore.transcriptionProvider())
                .takeIf { keyStore.transcriptionProvider() == TranscriptionProvider.GROQ }
            // No fallback is tried when the primary provider is already Groq or when no Groq
            // transcription key exists; in those cases the primary provider's exception is
            // rethrown unchanged.
            if (provider == LlmProvider.GROQ || groqKey.isNullOrBlank()) throw e
            Log.w(TAG, "Primary cleanup failed, falling back to Groq", e)
            val fallbackCleaner = TextCleaner(
                apiKey = groqKey,
                llmProvider = LlmProvider.GROQ,
                customPrompt = customPrompt,
                customVocab = vocab,
            )
            withContext(Dispatchers.IO) {
                fallbackCleaner.extractGeminiText(existingText, rawText)
            }
        }
    }

    /**
     * Sets the maximum audio length of each cloud request for the chosen provider.
     */
    private fun cloudChunkSeconds(provider: TranscriptionProvider): Int = when (provider) {
        TranscriptionProvider.GROQ -> GROQ_CLOUD_CHUNK_SECONDS
        TranscriptionProvider.GEMINI -> GEMINI_CLOUD_CHUNK_SECONDS
    }

    /**
     * Only an IOException is retried, with a delay between attempts; any other exception
     * propagates on the first attempt. The return inside repeat exits transcribeCloud directly.
     */
    private suspend fun transcribeCloud(
        provider: TranscriptionProvider, key: String, wavBytes: ByteArray, prompt: String,
    ): String {
        var lastException: IOException? = null
        repeat(CLOUD_TRANSCRIPTION_ATTEMPTS) { index ->
            val attemptStartMs = SystemClock.elapsedRealtime()
            try {
                return transcribeCloudOnce(provider, key, wavBytes, prompt).also {
                    Log.i(TAG, "Cloud STT finished: provider=${provider.name} attempt=${index + 1} " +
                        "inputBytes=${wavBytes.size} durationMs=${SystemClock.elapsedRealtime() - attemptStartMs}")
                }
            } catch (error: IOException) {
                lastException = error
                if (index == CLOUD_TRANSCRIPTION_ATTEMPTS - 1) throw error
                Log.w(TAG, "Cloud STT connection failure: provider=${provider.name} " +
                    "attempt=${index + 1} inputBytes=${wavBytes.size} " +
                    "durationMs=${SystemClock.elapsedRealtime() - attemptStartMs} " +
                    "error=${error::class.simpleName}; retrying once")
                delay(CLOUD_TRANSCRIPTION_RETRY_DELAY_MS)
            }
        }
        // Reached only if the attempt count is zero, since the last failed attempt rethrows its
        // own error.
        throw lastException ?: IOException("Cloud transcription unavailable")
    }

    private suspend fun transcribeCloudOnce(
        provider: TranscriptionProvider, key: String, wavBytes: ByteArray, prompt: String,
    ): String = when (provider) {
        TranscriptionProvider.GROQ -> {
            val client = GroqClient(key)
            withContext(Dispatchers.IO) { client.transcribe(wavBytes, prompt) }.text
        }
        TranscriptionProvider.GEMINI -> {
            val client = GeminiClient(key)
            withContext(Dispatchers.IO) { client.transcribe(wavBytes, prompt) }.text
        }
    }

    /**
     * Example at 16000 Hz with Groq: max is 480 × 16000 = 7,680,000 samples and overlap is 32,000,
     * so the step is 7,648,000. A 600 s file of 9,600,000 samples plans (9,600,000 − 7,680,000 +
     * 7,647,999) / 7,648,000 + 1 = 2 chunks.
     */
    private suspend fun transcribeFileCloudChunked(wavFile: File, onProgress: ((Int, Int) -> Unit)?): String {
        val provider = keyStore.transcriptionProvider()
        val key = keyStore.transcriptionKey(keyStore.transcriptionProvider())
            ?: throw IllegalStateException("Missing transcription key")
        val reader = WavPcmReader(wavFile)
        // A file with no samples returns an empty string, which processInternal then reports as no
        // clear speech.
        if (reader.totalSamples <= 0L) return ""
        val prompt = whisperVocabPrompt()
        val cloudChunkSeconds = cloudChunkSeconds(provider)
        val maxSamplesPerRequest = reader.sampleRate * cloudChunkSeconds
        val overlapSamples = reader.sampleRate * CLOUD_OVERLAP_SECONDS
        val stepSamples = (maxSamplesPerRequest - overlapSamples).coerceAtLeast(1)
        val plannedChunks = if (reader.totalSamples <= maxSamplesPerRequest.toLong()) 1
        else ((reader.totalSamples - maxSamplesPerRequest.toLong() + stepSamples - 1L) / stepSamples + 1L).toInt()
        // The plan records the file size, modification time, provider and chunk geometry alongside
        // the file, and it is passed to both load and save.
        val plan = TranscriptionCheckpointStore.Plan(
            wavFile, provider.name, wavFile.length(), wavFile.lastModified(),
            reader.totalSamples, reader.sampleRate, maxSamplesPerRequest, overlapSamples, plannedChunks)
        val checkpoint = checkpointStore.load(plan)
        // A loaded checkpoint restores the texts collected so far, the next start sample and the
        // completed count, so the loop continues from where the last run stopped.
        val transcribedChunks = checkpoint?.chunkTexts?.toMutableList() ?: mutableListOf()
        var startSample = checkpoint?.nextOffsetSamples ?: 0L
        var completedChunks = checkpoint?.completedChunks ?: 0
        if (completedChunks > 0) {
            Log.i(TAG, "Resuming ${wavFile.name} after $completedChunks/$plannedChunks completed chunks")
        }
        while (startSample < reader.totalSamples) {
            // Progress is reported before the chunk's request is sent, so the first report is (1,
            // total).
            completedChunks += 1
            onProgress?.invoke(completedChunks, plannedChunks)
            // The last chunk can be shorter than the maximum; in the example it is 9,600,000 −
            // 7,648,000 = 1,952,000 samples.
            val sampleCount = min(maxSamplesPerRequest, (reader.totalSamples - startSample).toInt())
            val pcmChunk = reader.readPcmBytesAt(startSample, sampleCount)
            if (pcmChunk.isEmpty()) throw IOException("Could not read transcription audio chunk")
            // An unusable chunk result is stored as an empty string, so the list keeps one entry
            // per chunk; blank entries are dropped only at merge time.
            val chunkText = TranscriptSanity.usable(transcribeCloud(provider, key, RecordingStore.wavBytes(pcmChunk, reader.sampleRate, reader.channels), prompt)) ?: ""
            transcribedChunks += chunkText
            // The start moves forward by the step, so consecutive chunks share the overlap. When a
            // chunk reaches the end of the audio, the start jumps to the total, which ends the
            // loop.
            startSample = if (startSample + sampleCount >= reader.totalSamples) reader.totalSamples
                          else (startSample + stepSamples).coerceAtMost(reader.totalSamples)
            // A checkpoint is saved after every chunk, so a later failure resumes at the next
            // chunk instead of resending audio that was already transcribed.
            checkpointStore.save(plan, TranscriptionCheckpointStore.Progress(startSample, transcribedChunks.toList()))
        }
        // The overlapping chunk texts are joined by TranscriptMerger.
        return TranscriptMerger.merge(transcribedChunks.filter { it.isNotBlank() })
    }

    /**
     * The same prompt, built from the custom vocabulary and the say-action settings, is sent with
     * every cloud request of a run.
     */
    private fun whisperVocabPrompt(): String =
        TranscriptionVocabularyPrompt.build(
            preferredSpellings = voicePrefs.getCustomVocab(),
            sayActionEnabled = voicePrefs.prefs.getBoolean("say_action_enabled", true),
            sayActionKeywords = voicePrefs.getSayActionKeywords(),
        )

    /**
     * Checks the most specific cause first: a missing transcription key, then a missing cleanup
     * key that is needed only when cleanup is on.
     */
    private fun missingKeyMessage(autoCleanup: Boolean): String =
        when {
            !keyStore.hasTranscriptionKey() -> "Add transcription key in the Acme Dictation app"
            autoCleanup && keyStore.cleanupKey().isNullOrBlank() -> "Add cleanup key in the Acme Dictation app"
            else -> "Add API keys in the Acme Dictation app"
        }

    /**
     * Cancelling the parent SupervisorJob cancels every run. Any coroutine launched on this scope
     * afterwards starts already cancelled.
     */
    fun cancel() {
        pipelineJob.cancel()
    }

    companion object {
        private const val TAG = "DictationPipeline"
        /**
         * Two attempts means one retry after the first connection failure.
         */
        private const val CLOUD_TRANSCRIPTION_ATTEMPTS = 2
        private const val CLOUD_TRANSCRIPTION_RETRY_DELAY_MS = 800L
        /**
         * Sets the maximum seconds of audio per cloud request for each provider; the overlap below
         * is carved out of this window when computing the step.
         */
        private const val GEMINI_CLOUD_CHUNK_SECONDS = 300
        private const val GROQ_CLOUD_CHUNK_SECONDS = 480
        private const val CLOUD_OVERLAP_SECONDS = 2
        /**
         * These are the stall limits and messages the two watchdogs use, for transcription and
         * cleanup respectively.
         */
        const val TRANSCRIPTION_STALL_TIMEOUT_MS = 150_000L
        const val CLEANUP_STALL_TIMEOUT_MS = 90_000L
        const val TRANSCRIPTION_TIMEOUT_MESSAGE = "Transcription timed out"
        const val CLEANUP_TIMEOUT_MESSAGE = "Cleanup timed out; raw transcript kept"
    }
}
