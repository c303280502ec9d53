/*
 * Tests four parts of the audio layer. It checks which capture files RecordingStore treats as
 * needing recovery, the transcription queue's one-job rule, the coordinator's single-owner leases,
 * and the checkpoint store used to resume long transcriptions. Captures are written straight into
 * recordingsDir, as .pcm (unfinished) or .wav (finished) files, with or without a header. The
 * tests then check which files recovery finds, deletes or converts.
 */
package com.belnevex.voice.audio

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belnevex.voice.pipeline.TranscriptionCheckpointStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import testing.TestEnv
import java.io.File

@RunWith(AndroidJUnit4::class)
class RecordingStoreTest {
    private val context = TestEnv.context
    private val dir get() = RecordingStore.recordingsDir(context)

    /**
     * With header true the file starts with a WAV header whose length field is 0; with header
     * false it holds only the raw speech bytes.
     */
    private fun capture(name: String, header: Boolean = true) = File(dir, name).apply {
        writeBytes((if (header) RecordingStore.wavHeader(0) else ByteArray(0)) + TestEnv.speech("words"))
    }

    @Test
    fun recoveryFindsDiscardsAndFinalizesOnlyUnfinishedAudio() {
        val orphan = capture("walk_1.pcm")
        val untranscribed = capture("walk_2.wav")
        // A saved draft marks walk_3 as transcribed, so recovery must skip it.
        val transcribed = capture("walk_3.wav").also { RecordingStore.saveDraft(context, "walk_3", "done") }
        // A capture marked active is still being recorded, so recovery must leave it alone.
        val recording = capture("walk_4.pcm").also(RecordingStore::markCaptureActive)
        assertEquals(listOf(orphan), RecordingStore.orphanPcmFiles(context))
        assertEquals(listOf(untranscribed), RecordingStore.untranscribedWavFiles(context))

        // Only the orphan .pcm and the untranscribed .wav are deleted, giving a count of 2.
        assertEquals(2, RecordingStore.discardPendingRecovery(context))
        assertEquals(listOf(false, false, true, true), listOf(orphan, untranscribed, transcribed, recording).map(File::exists))
        // Finalizing a capture that is marked active is expected to throw.
        assertTrue(runCatching { RecordingStore.finalizeWav(recording) }.isFailure)

        val raw = capture("walk_5.pcm", header = false)
        val wav = RecordingStore.finalizeWav(raw)
        // The speech for "words" is 10 bytes, so the finished file is the 44-byte WAV header plus
        // 10, and payloadBytes subtracts the header back out.
        assertEquals(44L + 10, wav.length())
        assertEquals(10L, RecordingStore.payloadBytes(wav.length(), hasWavHeader = true))
        // Finalizing replaces the .pcm, so the raw file no longer exists afterwards.
        assertFalse(raw.exists())
    }

    @Test
    fun queueAndCoordinatorKeepOneOwnerAndOneJob() {
        val queue = TranscriptionQueue()
        val a = File(dir, "a.wav")
        // ./a.wav names the same file as a.wav, so only 2 of the 3 are queued.
        assertEquals(2, queue.enqueue(listOf(a, File(dir, "b.wav"), File(dir, "./a.wav"))))
        val job = queue.startNext()!!
        // Only one job runs at a time; while the first is open, a second startNext returns null.
        assertNull(queue.startNext())
        // A job id that does not match cannot complete the job.
        assertFalse(queue.complete(job.id + 1))
        // Aborting returns the queued files, a.wav then b.wav, and leaves no work behind.
        assertEquals(listOf("a.wav", "b.wav"), queue.abort(job.id).map(File::getName))
        assertFalse(queue.hasWork())

        val walk = (RecordingCoordinator.tryAcquire(RecordingOwner.WALK) as RecordingClaim.Granted).lease
        // While WALK holds the lease, any other owner is refused with Busy naming the holder.
        assertEquals(RecordingClaim.Busy(RecordingOwner.WALK), RecordingCoordinator.tryAcquire(RecordingOwner.FULL_QUICK))
        // A lease with the right owner but a different id does not release.
        assertFalse(RecordingCoordinator.release(RecordingLease(RecordingOwner.WALK, walk.id + 1)))
        assertTrue(RecordingCoordinator.release(walk))
        assertTrue(RecordingCoordinator.isAvailable())
    }

    @Test
    fun aCheckpointForAnotherPlanIsDiscarded() {
        val store = TranscriptionCheckpointStore(File(context.filesDir, "checkpoints"))
        val wav = TestEnv.wav(File(dir, "long.wav"), 1_000)
        val plan = TranscriptionCheckpointStore.Plan(wav, "GROQ", wav.length(), wav.lastModified(), 1_000, 16_000, 400, 100, 3)
        store.save(plan, TranscriptionCheckpointStore.Progress(300, listOf("first")))
        assertEquals(listOf("first"), store.load(plan)!!.chunkTexts)
        // A plan that differs only in provider loads nothing, and the stored checkpoint file is
        // deleted, as the next line checks.
        assertNull(store.load(plan.copy(provider = "GEMINI")))
        assertFalse(store.checkpointFile(wav).exists())
    }
}
