/*
 * Robolectric tests for DictationService covering three flows: a walk recording from start to
 * stop, recovery of an orphan capture left on disk, and the IME guard, which only a matching lease
 * id may turn on. Each test talks to a cloud installed in setUp and closed in tearDown, and the
 * microphone is fed through ShadowAudioRecord. Commands reach the service as intents through a
 * ServiceController. Results are read back from WalkTalkState, RecordingStore, preferences,
 * notifications and the cloud's request log. Because results arrive asynchronously, each test
 * waits with TestEnv.awaitMain before asserting.
 */
package com.belnevex.voice.audio

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.PrefsProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import stubs.cloud.CloudStandIn
import testing.TestEnv
import java.io.File

@RunWith(AndroidJUnit4::class)
class DictationServiceTest {
    private val context = TestEnv.context
    private lateinit var cloud: CloudStandIn

    @Before
    fun setUp() {
        cloud = CloudStandIn().install()
        TestEnv.readyToRecord()
        // WalkTalkState is shared between tests, so transcript and status are cleared first; the
        // awaitMain conditions below rely on an empty transcript at the start.
        WalkTalkState.lastTranscript = ""
        WalkTalkState.status = null
    }

    @After
    fun tearDown() {
        cloud.close()
        // Removes the microphone source so the next test does not inherit it.
        ShadowAudioRecord.clearSource()
    }

    /**
     * Builds the service with an intent for [action] and lets [extra] add extras. It then runs
     * onCreate and one onStartCommand with start id 1; later commands reuse the returned
     * controller through withIntent.
     */
    private fun start(action: String, extra: (Intent) -> Intent = { it }): ServiceController<DictationService> =
        Robolectric.buildService(DictationService::class.java, extra(Intent(context, DictationService::class.java).setAction(action)))
            .create().startCommand(0, 1)

    /** The microphone hears [text] once, then silence, at about real time. */
    private fun microphoneSays(text: String) {
        val speech = TestEnv.speech(text)
        var sent = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Each read sleeps 5 ms so capture cannot race far ahead of the stop command.
                Thread.sleep(5)
                // The whole block is zeroed first, so silence follows once the speech runs out.
                // Example: 100 speech bytes read in 64-byte blocks give 64 speech bytes, then 36
                // speech bytes plus 28 zeros, then 64 zeros on every later read.
                data.fill(0, offset, offset + size)
                val n = minOf(size, speech.size - sent)
                speech.copyInto(data, offset, sent, sent + n)
                sent += n
                // Always reports the full size as read, so the recorder never sees a short read or
                // an end of stream.
                return size
            }
        })
    }

    /**
     * Text of the most recently posted notification, or null when none has been posted.
     */
    private fun resultText(): String? = shadowOf(context.getSystemService(NotificationManager::class.java))
        .allNotifications.lastOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun walkRecordingIsTranscribedSavedAndNotified() {
        microphoneSays("take the dog out")
        val service = start(DictationService.ACTION_START_WALK)
        // Waits for the recording flag before checking status, because capture starts
        // asynchronously.
        TestEnv.awaitMain { WalkTalkState.recording }
        assertEquals("Recording", WalkTalkState.status)

        // Start id 2 goes to the same service instance, as a second command would on a device.
        service.withIntent(Intent(context, DictationService::class.java).setAction(DictationService.ACTION_STOP_WALK)).startCommand(0, 2)
        // Waits until a transcript exists and transcription has ended, so the draft, file and
        // preference checked below have been written.
        TestEnv.awaitMain { WalkTalkState.lastTranscript.isNotEmpty() && !WalkTalkState.transcribing }

        assertEquals("take the dog out", WalkTalkState.lastTranscript)
        val draft = RecordingStore.recentDrafts(context).single()
        assertEquals("take the dog out", draft.text)
        assertTrue(File(RecordingStore.recordingsDir(context), "${draft.baseName}.wav").exists())
        assertEquals("take the dog out", PrefsProvider.getPreferences(context).prefs.getString("last_walk_transcript", null))
        assertEquals("take the dog out", resultText())
        // Exactly one request is expected, and it goes to the transcription endpoint.
        assertEquals(listOf("/groq/audio/transcriptions"), cloud.requests)
    }

    @Test
    fun recoverFinalizesAnOrphanCaptureAndTranscribesIt() {
        val orphan = File(RecordingStore.recordingsDir(context), "walk_42.pcm")
        // A .pcm file is a capture that was never finalized; it holds a header written with length
        // 0, followed by the speech.
        orphan.writeBytes(RecordingStore.wavHeader(0) + TestEnv.speech("call the bank"))
        assertTrue(RecordingStore.hasPendingRecovery(context))

        start(DictationService.ACTION_RECOVER)
        TestEnv.awaitMain { RecordingStore.draftFor(context, "walk_42") != null && !WalkTalkState.transcribing }

        // Recovery is expected to delete the .pcm, store the transcript as the draft for walk_42
        // and leave nothing pending.
        assertFalse(orphan.exists())
        assertEquals("call the bank", RecordingStore.draftFor(context, "walk_42")!!.readText())
        assertFalse(RecordingStore.hasPendingRecovery(context))
    }

    @Test
    fun imeGuardTakesOnlyTheCurrentImeLease() {
        // Holds an IME lease so the guard commands below can be compared against its id.
        val lease = (RecordingCoordinator.tryAcquire(RecordingOwner.IME) as RecordingClaim.Granted).lease
        try {
            // guard(id) returns an intent transformer that adds the lease id extra; it serves both
            // as start's extra and on its own.
            val guard = { id: Long -> { i: Intent -> i.putExtra(DictationService.EXTRA_GUARD_LEASE_ID, id) } }
            // An id one past the current lease does not match it, so guarding must not start.
            start(DictationService.ACTION_GUARD_START, guard(lease.id + 1))
            assertFalse(DictationService.isImeGuarding)

            val service = start(DictationService.ACTION_GUARD_START, guard(lease.id))
            assertTrue(DictationService.isImeGuarding)
            // Guarding runs in the foreground, with the keeping-alive string as its notification
            // text.
            assertEquals(context.getString(com.belnevex.voice.R.string.magic_keeping_alive),
                shadowOf(service.get()).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT))

            service.withIntent(guard(lease.id)(Intent(context, DictationService::class.java).setAction(DictationService.ACTION_GUARD_STOP)))
                .startCommand(0, 2)
            assertFalse(DictationService.isImeGuarding)
        } finally {
            // Released in finally so a failing assertion cannot leave the shared coordinator busy
            // for later tests.
            RecordingCoordinator.release(lease)
        }
    }
}
