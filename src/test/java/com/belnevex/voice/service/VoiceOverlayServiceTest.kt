/*
 * Drives VoiceOverlayService, an accessibility service, over a fake window from another app. The
 * window is a root node holding a focused, editable message field, plus any Send buttons a test
 * adds, and the field's set-text calls are captured in fieldText. setUp gives the service that
 * root and then connects it by invoking the protected onServiceConnected through reflection.
 * Dictation runs end to end: touches on the floating mic produce start and stop intents, which the
 * test passes to a DictationService it builds itself, fed by the microphone through
 * ShadowAudioRecord. The tests check when the mic shows, transcripts reaching the field, the
 * trailing Send word, cleanup hints, stale handlers, failures and what unbinding keeps for retry.
 */
package com.belnevex.voice.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.PrefsProvider
import app.focus.DictationCallbacks
import app.voice2.ApiKeyRepository
import com.belnevex.voice.audio.DictationBridge
import com.belnevex.voice.audio.DictationService
import com.belnevex.voice.audio.QuickCaptureFailure
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import stubs.cloud.CloudStandIn
import testing.TestEnv
import java.util.concurrent.CountDownLatch

@RunWith(AndroidJUnit4::class)
class VoiceOverlayServiceTest {
    private val context = TestEnv.context
    private val prefs = PrefsProvider.getPreferences(context).prefs
    private lateinit var cloud: CloudStandIn
    private lateinit var controller: ServiceController<VoiceOverlayService>
    /**
     * A getter, because controller is only assigned in setUp.
     */
    private val service get() = controller.get()

    /** Another app's window: a focused message field, and the Send controls added by a test. */
    private val root = node("android.widget.FrameLayout")
    /**
     * A resource id under the chat package plus a set-text action make the field look like a
     * writable message box.
     */
    private val field = node("android.widget.EditText").apply {
        isEditable = true
        isFocused = true
        viewIdResourceName = "$CHAT:id/message"
        addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_TEXT)
    }
    /**
     * Written by the field's set-text listener and polled by the test; Volatile keeps the latest
     * write visible across threads.
     */
    @Volatile private var fieldText = ""
    private val clicks = mutableListOf<String>()

    /**
     * Every node is visible, enabled and in the chat package; fields default to the band from y =
     * 100 to 200.
     */
    private fun node(className: String, bounds: Rect = Rect(0, 100, 500, 200)) = AccessibilityNodeInfo.obtain().apply {
        packageName = CHAT
        this.className = className
        isVisibleToUser = true
        isEnabled = true
        setBoundsInScreen(bounds)
    }

    /**
     * Each Send button is 100 px wide starting at x = left, in a band below the field. A click is
     * logged as send@left and reported handled only for ACTION_CLICK.
     */
    private fun addSend(left: Int) = node("android.widget.Button", Rect(left, 300, left + 100, 350)).also { button ->
        button.text = "Send"
        button.isClickable = true
        shadowOf(button).setOnPerformActionListener { action, _ -> clicks += "send@$left"; action == AccessibilityNodeInfo.ACTION_CLICK }
        shadowOf(root).addChild(button)
    }

    @Before
    fun setUp() {
        cloud = CloudStandIn().install()
        TestEnv.readyToRecord()
        // commit rather than apply, so the setting is written before the service reads it.
        prefs.edit().putBoolean("magic_mode_enabled", true).commit()
        // Records the text of every set-text call and reports every action as handled.
        shadowOf(field).setOnPerformActionListener { action, args ->
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                fieldText = args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString()
            }
            true
        }
        shadowOf(root).addChild(field)
        controller = Robolectric.buildService(VoiceOverlayService::class.java).create()
        // The root is set before connecting, so the service can find the field from the start.
        shadowOf(service).setRootInActiveWindow(root)
        // onServiceConnected is protected on AccessibilityService, so it is invoked through
        // reflection.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        // An always-true condition just lets queued main-thread work run, such as showing the mic.
        TestEnv.awaitMain { true }
    }

    @After
    fun tearDown() {
        // Unbinding is expected to remove the mic bubble, as the last test checks.
        service.onUnbind(Intent())
        cloud.close()
        ShadowAudioRecord.clearSource()
    }

    /**
     * Touches land at (10, 10) inside the bubble, with down time 0 and no meta state.
     */
    private fun touch(action: Int) =
        service.overlayController.bubble!!.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10f, 10f, 0))

    /**
     * False both when the bubble is hidden and when it is gone.
     */
    private fun micVisible() = service.overlayController.bubble?.visibility == View.VISIBLE

    /**
     * Holds the mic while the microphone hears [said], releases it and lets DictationService hand over
     * the recording; returns the start and stop requests the presses sent.
     */
    private fun dictate(said: String): Pair<Intent, Intent> {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var sent = 0
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                val speech = TestEnv.speech(said)
                data.fill(0, offset, offset + size)
                // n drops to 0 once all speech has been sent, so later reads return silence.
                val n = minOf(size, speech.size - sent).coerceAtLeast(0)
                speech.copyInto(data, offset, sent, sent + n)
                sent += n
                Thread.sleep(5)
                return size
            }
        })
        touch(MotionEvent.ACTION_DOWN)
        // The press is expected to ask for DictationService. Robolectric only records started
        // services, so the test takes that intent and builds the service itself.
        val start = shadowOf(service).nextStartedService
        val dictation = Robolectric.buildService(DictationService::class.java, start).create().startCommand(0, 1)
        // Holding for 100 ms gives the recorder roughly 20 reads at 5 ms each.
        Thread.sleep(100)
        touch(MotionEvent.ACTION_UP)
        val stop = shadowOf(service).nextStartedService
        // The stop intent goes to the same DictationService, as start id 2.
        dictation.withIntent(stop).startCommand(0, 2)
        return start to stop
    }

    @Test
    fun micShowsOverOtherAppsFieldsOnlyWhileMagicModeIsOn() {
        // The mic starts visible because magic mode is on and a field in another app has focus.
        assertEquals(true, micVisible())
        prefs.edit().putBoolean("magic_mode_enabled", false).commit()
        TestEnv.awaitMain { !micVisible() }
        prefs.edit().putBoolean("magic_mode_enabled", true).commit()
        TestEnv.awaitMain { micVisible() }
        // Once the focused window belongs to this app, the mic must hide; publishFocusedField is
        // called so the tracker reports the changed package.
        root.packageName = context.packageName
        field.packageName = context.packageName
        service.focusTracker.publishFocusedField()
        TestEnv.awaitMain { !micVisible() }
    }

    @Test
    fun pressRecordsAndReleaseTypesTheTranscriptIntoTheField() {
        val (start, stop) = dictate("hello world")
        val session = start.getStringExtra(DictationService.EXTRA_QUICK_SESSION_ID)
        // The start is ACTION_START with a session id, and the stop must carry that same id.
        assertEquals(DictationService.ACTION_START to true, start.action to (session != null))
        assertEquals(DictationService.ACTION_STOP to session, stop.action to stop.getStringExtra(DictationService.EXTRA_QUICK_SESSION_ID))
        TestEnv.awaitMain { fieldText == "hello world" }
    }

    @Test
    fun aTrailingSendClicksTheOnlySendControlAndTwoAreRefused() {
        addSend(0)
        dictate("see you soon send.")
        // The trailing word "send", with its period, is removed from the text, and the only Send
        // control is clicked.
        TestEnv.awaitMain { clicks.isNotEmpty() && ShadowToast.getTextOfLatestToast() == "Inserted and sent" }
        assertEquals("see you soon" to listOf("send@0"), fieldText to clicks)

        // A second Send at x = 200 makes two candidates, so neither is clicked. The text still
        // goes in without the trailing word.
        addSend(200)
        clicks.clear()
        dictate("on my way send")
        TestEnv.awaitMain { ShadowToast.getTextOfLatestToast() == "Text inserted - Send was not available" }
        assertEquals("on my way" to emptyList<String>(), fieldText to clicks)
    }

    @Test
    fun cleanedTextShowsInTheHintAndReplacePutsItIntoTheField() {
        prefs.edit().putBoolean("auto_cleanup_enabled", true).commit()
        ApiKeyRepository(context).putKey("cleanup_api_key_groq", "groq-key")
        dictate("um lunch at noon")
        // The hint exists once dictation has ended; its visibility is polled below.
        val hint = service.overlayController.hint!!
        TestEnv.awaitMain { hint.visibility == View.VISIBLE }
        // The raw text goes straight into the field, while the cleaned text only shows in the
        // hint.
        assertEquals("um lunch at noon" to "Lunch at noon.", fieldText to hint.textView.text.toString())

        (hint.getChildAt(1) as TextView).performClick()
        // The hint's second child is its replace action; after the tap the field holds the cleaned
        // text and the hint is hidden.
        TestEnv.awaitMain { fieldText == "Lunch at noon." }
        assertEquals(View.GONE, hint.visibility)
    }

    @Test
    fun staleResultsChangeNothingAndFailuresAreShown() {
        // Keeps the artifact handler from the first connection and reconnects, which moves the
        // session epoch on. It then puts the old handler back, so the next result arrives through
        // a handler from a superseded connection.
        val staleArtifactHandler = DictationBridge.onQuickArtifactReady!!
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        DictationBridge.onQuickArtifactReady = staleArtifactHandler
        dictate("too late")
        Thread.sleep(300)
        TestEnv.awaitMain { true }
        // Neither the field nor the cloud is touched, so the stale handler dropped the artifact
        // before any transcription request.
        assertEquals("" to emptyList<String>(), fieldText to cloud.requests.toList())

        // A failure for an unknown session id still shows its message as a toast.
        DictationBridge.onQuickRecordingFailed!!(QuickCaptureFailure("some-session", "Microphone unavailable"))
        TestEnv.awaitMain { ShadowToast.getTextOfLatestToast() == "Microphone unavailable" }
    }

    @Test
    fun unbindingKeepsAnUninsertedTranscriptForRetry() {
        val injectBusy = CountDownLatch(1)
        // Blocks the inject handler, so the transcript below cannot be typed into the field before
        // unbinding.
        service.injectHandler.post { injectBusy.await() }
        touch(MotionEvent.ACTION_DOWN)
        // Only the session id is taken; no DictationService is started in this test.
        val session = shadowOf(service).nextStartedService.getStringExtra(DictationService.EXTRA_QUICK_SESSION_ID)!!
        touch(MotionEvent.ACTION_UP)
        // sessions is locked while the record gets an artifact, so the session looks recorded.
        synchronized(service.sessions) {
            val record = service.sessions.records[session]!!
            service.sessions.records[session] = record.copy(artifact = app.focus.MagicArtifact(java.io.File("unused.wav")))
        }
        // Delivers a raw transcript as the pipeline would, with the current epoch so it is not
        // treated as stale.
        DictationCallbacks(service, session, service.sessionEpoch).onRawTranscript("pick up the kids")

        // Unbinding happens while the insert is still blocked, and the handler is released only
        // afterwards.
        service.onUnbind(Intent())
        injectBusy.countDown()
        // The uninserted transcript is kept in preferences for retry, and the session ends as
        // FAILED.
        assertEquals("pick up the kids", prefs.getString("pending_insert_transcript", null))
        assertEquals(app.focus.SessionState.FAILED, service.sessions.get(session)!!.stage)
        assertNull(service.overlayController.bubble)
        // Nothing reached the field, because the blocked insert could only run after unbinding.
        assertEquals("", fieldText)
    }

    private companion object {
        const val CHAT = "com.example.chat"
    }
}
