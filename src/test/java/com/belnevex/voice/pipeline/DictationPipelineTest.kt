/*
 * Runs DictationPipeline against a cloud installed per test and checks the ordered callbacks it
 * reports: raw and cleaned transcripts, errors and remediation failures. A Recorded instance turns
 * each callback into a prefixed string. run and runFile then wait on the main thread until
 * onProcessingFinished has fired. The cases are chunked transcription that resumes from a
 * checkpoint, cleanup that falls back to Groq, and the messages for no network, a missing key,
 * silence and a rejected key. The rest are a stall timeout and on-device transcription with an
 * installed model, including a 48 kHz stereo file.
 */
package com.belnevex.voice.pipeline

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.PrefsProvider
import app.voice2.ApiKeyRepository
import com.belnevex.voice.audio.RecordingStore
import com.belnevex.voice.stt.OfflineSttEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.cloud.CloudStandIn
import testing.TestEnv
import java.io.File
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class DictationPipelineTest {
    private val context = TestEnv.context
    private val keys = ApiKeyRepository(context)
    private val prefs = PrefsProvider.getPreferences(context).prefs
    private lateinit var cloud: CloudStandIn

    /** What a run reported, in order. */
    private class Recorded : PipelineCallbacks {
        /**
         * A prefix per callback lets a whole run be compared with one list.
         */
        val events = mutableListOf<String>()
        /**
         * Counts finish calls; the stall test requires exactly 1.
         */
        var finished = 0
        /**
         * The start callback is not recorded, so event lists hold only outcomes.
         */
        override fun onProcessingStarted() = Unit
        override fun onRawTranscript(raw: String) { events += "raw:$raw" }
        override fun onCleanedTranscript(cleaned: String) { events += "clean:$cleaned" }
        override fun onRemediationFailed(message: String) { events += "remediation:$message" }
        override fun onError(message: String) { events += "error:$message" }
        override fun onProcessingFinished() { finished++ }
    }

    @Before
    fun setUp() {
        cloud = CloudStandIn().install()
        // Every test starts online with a Groq transcription key; a test that needs something else
        // changes it itself.
        TestEnv.online(true)
        keys.putKey("transcription_api_key_groq", "groq-key")
    }

    @After
    fun tearDown() = cloud.close()

    /**
     * [existing] is text already present; the cleanup test expects the cleaned text to appear
     * after it.
     */
    private fun run(wav: ByteArray, existing: String = ""): Recorded {
        val recorded = Recorded()
        DictationPipeline(context, recorded).process(wav, existing)
        // Waits for the finish callback rather than a result, so runs that end in an error also
        // return.
        TestEnv.awaitMain { recorded.finished > 0 }
        return recorded
    }

    /**
     * Same as run but with the pipeline reading [file]; the caller may pass its own Recorded.
     */
    private fun runFile(file: File, recorded: Recorded = Recorded()): Recorded {
        DictationPipeline(context, recorded).processFile(file, "")
        TestEnv.awaitMain { recorded.finished > 0 }
        return recorded
    }

    @Test
    fun longRecordingIsTranscribedInChunksAndResumesFromItsCheckpoint() {
        keys.prefs.edit().putString("transcription_provider", "GEMINI").apply()
        keys.putKey("transcription_api_key_gemini", "gemini-key")
        // 310 s: Gemini's 300 s chunks overlap by 2 s, and the last words fall in that overlap.
        val wav = TestEnv.wav(File(context.filesDir, "long.wav"), 310 * 16_000, 100 to "first part", 4_790_000 to " and the end")
        // With holdFrom = 1 the first request is answered and the second is held. The count is
        // then 1 answered + 1 held = 2, and the resumed run adds one more, for 3.
        cloud.holdFrom = 1
        val interrupted = Recorded()
        val first = DictationPipeline(context, interrupted)
        first.processFile(wav, "")
        // Two requests means the first chunk has returned and the second is in flight.
        TestEnv.awaitMain { cloud.requests.size == 2 }
        // Cancelled while the second request is held; release then lets the cloud answer later
        // requests.
        first.cancel()
        cloud.release()

        val resumed = runFile(wav)
        // The resumed run reports one joined transcript: the checkpointed first chunk's text
        // followed by the newly fetched second chunk's text.
        assertEquals(listOf("raw:first part and the end"), resumed.events)
        // Only one new request is made, because the first chunk's text comes from the checkpoint.
        assertEquals(3, cloud.requests.size)
    }

    @Test
    fun cleanupReplacesTheRawTextAndFallsBackToGroq() {
        prefs.edit().putBoolean("auto_cleanup_enabled", true).apply()
        keys.putKey("cleanup_api_key_groq", "groq-key")
        val speech = RecordingStore.wavBytes(TestEnv.speech("um so lunch is at noon"))
        // The raw text is reported as spoken; the cleaned text is expected to follow the existing
        // "Earlier text".
        assertEquals(listOf("raw:um so lunch is at noon", "clean:Earlier text So lunch is at noon."), run(speech, "Earlier text").events)

        // Gemini is chosen for cleanup with a wrong key. Cleanup is still expected to succeed
        // without a remediation event, and the last request goes to Groq's chat endpoint.
        keys.prefs.edit().putString("llm_provider", "GEMINI").apply()
        keys.putKey("cleanup_api_key_gemini", "wrong-key")
        assertEquals(listOf("raw:um so lunch is at noon", "clean:So lunch is at noon."), run(speech).events)
        assertEquals("/groq/chat/completions", cloud.requests.last())
    }

    @Test
    fun missingKeyNoNetworkAndSilenceGiveTheirMessages() {
        val speech = RecordingStore.wavBytes(TestEnv.speech("hello"))
        TestEnv.online(false)
        // Offline is reported as its only event, with no raw transcript.
        assertEquals(listOf("error:No network connection"), run(speech).events)
        TestEnv.online(true)
        // An empty key counts as missing.
        keys.putKey("transcription_api_key_groq", "")
        assertEquals(listOf("error:Add transcription key in the Acme Dictation app"), run(speech).events)
        keys.putKey("transcription_api_key_groq", "groq-key")
        // 3200 zero bytes is silent audio, reported as no clear speech.
        assertEquals(listOf("error:No clear speech detected"), run(RecordingStore.wavBytes(ByteArray(3200))).events)
        keys.putKey("transcription_api_key_groq", "stale-key")
        // A key the cloud refuses produces the rejected-key message.
        assertEquals(listOf("error:API key was rejected - check it in the app"), run(speech).events)
    }

    @Test
    fun stalledTranscriptionTimesOutOnce() {
        // Holds the very first request, so transcription never returns by itself.
        cloud.holdFrom = 0
        val recorded = Recorded()
        DictationPipeline(context, recorded).process(RecordingStore.wavBytes(TestEnv.speech("hello")), "")
        TestEnv.awaitMain { cloud.requests.size == 1 }
        // Advances the main looper's clock by the stall timeout, so the timeout fires without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DictationPipeline.TRANSCRIPTION_STALL_TIMEOUT_MS))
        // The held request is answered after the timeout; the sleep and idle give that late result
        // time to reach the main thread.
        cloud.release()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        // Only the timeout message appears and finish fires once, even though the late reply
        // arrived afterwards.
        assertEquals(listOf("error:${DictationPipeline.TRANSCRIPTION_TIMEOUT_MESSAGE}"), recorded.events)
        assertEquals(1, recorded.finished)
    }

    @Test
    fun offlineTranscriptionUsesTheInstalledModel() {
        val engine = OfflineSttEngine(context)
        engine.modelDir.mkdirs()
        // Writes every file the engine requires, so the model counts as installed.
        OfflineSttEngine.REQUIRED_FILES.forEach { File(engine.modelDir, it).writeText("model") }
        prefs.edit().putBoolean("offline_stt_enabled", true).apply()
        // One second of audio (16_000 samples, the same scale as 310 * 16_000 above), with speech
        // starting at sample 10.
        val wav = TestEnv.wav(File(context.filesDir, "offline.wav"), 16_000, 10 to "on the device")
        assertEquals(listOf("raw:on the device"), runFile(wav).events)
        // No request reaches the cloud, so transcription stayed on the device.
        assertEquals(emptyList<String>(), cloud.requests)

        // A 48 kHz stereo file, each character held for three frames on both channels.
        val mono = TestEnv.speech("in stereo")
        // Output byte i copies mono[i / 12 * 2 + i % 2], so each 2-byte mono sample fills 12
        // bytes: three frames of two channels at two bytes each. Example: i = 13 gives mono[1 * 2
        // + 1] = mono[3], the second byte of the second sample.
        val stereo = ByteArray(mono.size * 6) { mono[it / 12 * 2 + it % 2] }
        // The header declares 48 kHz and 2 channels, so recovering the text depends on the
        // pipeline reading rate and channel count from the file.
        val stereoWav = File(context.filesDir, "stereo.wav").apply { writeBytes(RecordingStore.wavBytes(stereo, 48_000, 2)) }
        assertEquals(listOf("raw:in stereo"), runFile(stereoWav).events)

        // Cleanup after on-device transcription needs only the cleanup key.
        keys.putKey("transcription_api_key_groq", "")
        keys.putKey("cleanup_api_key_groq", "groq-key")
        prefs.edit().putBoolean("auto_cleanup_enabled", true).apply()
        assertEquals(listOf("raw:on the device", "clean:On the device."), runFile(wav).events)
    }
}
