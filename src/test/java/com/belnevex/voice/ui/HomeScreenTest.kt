/*
 * Compose UI tests for MainActivity's home screen. Each test launches the activity through
 * ActivityScenario and finds nodes by their visible text. They cover the status strip that asks
 * for whatever is missing, the dictation toggles, the walk-and-talk card, and the last-recording
 * and recovery cards. The remaining cases are saved drafts, provider and key settings, the
 * advanced silence settings, and importing settings from another app. Each test arranges
 * preferences, keys, files or WalkTalkState before launch. It then checks both what the screen
 * shows and what was saved, deleted or sent to DictationService.
 */
package com.belnevex.voice.ui

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.PrefsProvider
import app.voice2.ApiKeyRepository
import app.voice2.LlmProvider
import app.voice2.TranscriptionProvider
import com.belnevex.voice.audio.DictationService
import com.belnevex.voice.audio.RecordingStore
import com.belnevex.voice.audio.WalkTalkState
import com.belnevex.voice.service.VoiceOverlayService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.exporter.SettingsExportStandIn
import testing.TestEnv
import java.io.File

@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = TestEnv.context
    private val prefs = PrefsProvider.getPreferences(context).prefs
    private val keys = ApiKeyRepository(context)
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun reset() {
        // WalkTalkState is shared, so each test starts with no transcript, no status and no
        // recording.
        WalkTalkState.lastTranscript = ""
        WalkTalkState.status = null
        WalkTalkState.recording = false
    }

    @After
    fun close() = scenario.close()

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Scrolls the node into view before clicking, because it may lie below the visible part of the
     * screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Action of the next service start the app requested, or null; each call consumes one recorded
     * start.
     */
    private fun startedAction() = shadowOf(context as Application).nextStartedService?.action

    /**
     * Throws if nothing has been copied to the clipboard.
     */
    private fun clipboard() = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun statusRowsAskForWhatIsMissingUntilAllIsGood() {
        launch()
        rule.onNodeWithText("Talk into text").assertExists()
        // The first Allow is expected to request only the record-audio permission.
        rule.onAllNodesWithText("Allow").onFirst().performScrollTo().performClick()
        scenario.onActivity { assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(it).lastRequestedPermission.requestedPermissions.toList()) }

        // Granted in the system's screens meanwhile: the strip reads them again when the app resumes.
        scenario.moveToState(Lifecycle.State.STARTED)
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        keys.putKey("transcription_api_key_groq", "groq-key")
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)
        // Lists the overlay service as an enabled accessibility service in secure settings.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(context, VoiceOverlayService::class.java).flattenToString())
        scenario.moveToState(Lifecycle.State.RESUMED)
        // With permission, key, battery exemption and accessibility service all in place, the
        // strip shows its all-good line and the prompt is gone.
        rule.onNodeWithText("All good — talk anywhere").assertExists()
        rule.onNodeWithText("Talk into text").assertDoesNotExist()
    }

    @Test
    fun dictationTogglesPersist() {
        launch()
        // The first toggle turns on magic mode; the second is expected to set default mode CLEAN
        // and turn on auto cleanup together.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        assertEquals(true, prefs.getBoolean("magic_mode_enabled", false))
        assertEquals("CLEAN" to true, prefs.getString("default_mode", null) to prefs.getBoolean("auto_cleanup_enabled", false))
        // The magic-mode description switches to its on text.
        rule.onNodeWithText("On — a floating Quillby icon types for you, no keyboard needed. It hides while the keyboard bar is open.").assertExists()
    }

    @Test
    fun walkCardStartsAndStopsTheRecording() {
        launch()
        click("Start a walk-and-talk")
        // The start button sends the walk start action; the card shows its starting text until
        // recording is reported.
        assertEquals(DictationService.ACTION_START_WALK, startedAction())
        rule.onNodeWithText("Starting...").assertExists()

        // While recording, the card's timer ticks every second; the test clock only moves on request.
        rule.mainClock.autoAdvance = false
        WalkTalkState.recording = true
        // The start time is set to now, so elapsed time is 0 and the label reads 0:00.
        WalkTalkState.startRealtimeMs = android.os.SystemClock.elapsedRealtime()
        // Publishes the WalkTalkState writes, made outside composition, to snapshot readers.
        Snapshot.sendApplyNotifications()
        // One frame lets the card recompose with the new state.
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("Recording...  0:00").performScrollTo().performClick()
        assertEquals(DictationService.ACTION_STOP_WALK, startedAction())
        // The stop tap sets the status immediately, before the service answers.
        assertEquals("Stopping...", WalkTalkState.status)
        WalkTalkState.recording = false
    }

    @Test
    fun lastRecordingCardShowsAndCopiesTheTranscript() {
        prefs.edit().putString("last_walk_transcript", "buy milk").commit()
        launch()
        rule.onNodeWithText("Your last recording").assertExists()
        // The transcript is shown in an editable text field.
        rule.onNode(hasSetTextAction() and hasText("buy milk")).assertExists()
        rule.onAllNodesWithText("Copy").onFirst().performScrollTo().performClick()
        assertEquals("buy milk", clipboard())

        click("Forget")
        rule.onNodeWithText("Your last recording").assertDoesNotExist()
        // Closed and relaunched to show that Forget also removed the stored transcript; close() in
        // @After then closes this second scenario.
        scenario.close()
        launch()
        rule.onNodeWithText("Your last recording").assertDoesNotExist()
    }

    @Test
    fun recoverCardRecoversOrDismissesAnInterruptedRecording() {
        val orphan = File(RecordingStore.recordingsDir(context), "walk_7.pcm")
        // A .pcm file left in recordingsDir is what brings up the recovery card.
        orphan.writeBytes(RecordingStore.wavHeader(0) + TestEnv.speech("hi"))
        launch()
        click("Recover")
        assertEquals(DictationService.ACTION_RECOVER, startedAction())
        // Dismiss is expected to hide the card and delete the orphan file.
        click("Dismiss")
        rule.onNodeWithText("You have an unsaved recording").assertDoesNotExist()
        assertEquals(false, orphan.exists())
    }

    @Test
    fun savedDraftsOpenAndCopy() {
        RecordingStore.saveDraft(context, "walk_1", "call the plumber")
        launch()
        // "call the plumber" is 16 characters, which is the size line shown for the draft.
        rule.onNodeWithText("16 characters").assertExists()
        rule.onAllNodesWithText("Open").onFirst().performScrollTo().performClick()
        assertEquals("call the plumber", WalkTalkState.lastTranscript)
        assertEquals("Opened saved recording above", ShadowToast.getTextOfLatestToast())
        // The draft's Copy is the last Copy button on screen, so onLast picks it.
        rule.onAllNodesWithText("Copy").onLast().performScrollTo().performClick()
        assertEquals("call the plumber", clipboard())
    }

    @Test
    fun providersCycleAndKeysAreSaved() {
        launch()
        click("Advanced")
        // Each tap cycles the provider; moving transcription from Groq to Gemini brings up the
        // Gemini key field.
        click("Transcription runs on: Groq (tap to switch)")
        rule.onNode(hasSetTextAction() and hasText("Gemini transcription key")).performScrollTo().performTextInput("gemini-key")
        // Two taps move cleanup from Groq through Gemini to OpenAI.
        click("Cleanup runs on: Groq (tap to switch)")
        click("Cleanup runs on: Gemini (tap to switch)")
        rule.onNode(hasSetTextAction() and hasText("OpenAI cleanup key (optional)")).performScrollTo().performTextInput("openai-key")
        click("Save keys")
        // Both provider choices and both keys are checked after Save keys.
        assertEquals(TranscriptionProvider.GEMINI to LlmProvider.OPENAI, keys.transcriptionProvider() to keys.cleanupProvider())
        assertEquals("gemini-key" to "openai-key", keys.transcriptionKey(TranscriptionProvider.GEMINI) to keys.cleanupKey())
    }

    @Test
    fun advancedSectionOpensClosesAndItsSettingsPersist() {
        launch()
        // Advanced starts collapsed, so its settings are absent.
        rule.onNodeWithText("Stop on silence").assertDoesNotExist()
        click("Advanced")
        rule.onNode(hasText("Warn after 10 s of silence")).assertExists()
        // Finds the warn slider by its range, 3 to 60 with value 10, and sets it to 16.
        rule.onAllNodes(androidx.compose.ui.test.hasProgressBarRangeInfo(androidx.compose.ui.semantics.ProgressBarRangeInfo(10f, 3f..60f)))
            .onFirst().performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(16f) }
        // Setting warn to 16 s moves stop to 19 s, both stored in milliseconds: 16_000 and 19_000.
        rule.onNodeWithText("Stop after 19 s of silence").assertExists()
        assertEquals(16_000 to 19_000, prefs.getInt("silence_warn_ms", 0) to prefs.getInt("silence_stop_ms", 0))
        // A second tap collapses the section again.
        click("Advanced")
        rule.onNodeWithText("Stop on silence").assertDoesNotExist()
    }

    @Test
    fun importCopiesSettingsFromTheOtherApp() {
        // Installs SettingsExportStandIn so the other app's settings can be read.
        SettingsExportStandIn.install()
        // Provider choices, mode and a Groq transcription key are written on the other app's side.
        SettingsExportStandIn.settings(context).edit().putString("transcription_provider", "GROQ")
            .putString("llm_provider", "GROQ").putString("default_mode", "RAW").putString("transcription_groq", "groq-key").commit()
        launch()
        // The import button is expected to copy those settings and confirm on screen.
        click("Copy settings from Bidet AI")
        rule.onNodeWithText("Settings copied securely from Quillby Voice.").assertExists()
        // Matched by substring, because this confirmation is part of a longer message.
        assertTrue(rule.onAllNodesWithText("Settings and saved retry text copied.", substring = true).fetchSemanticsNodes().isNotEmpty())
        // The imported key ends up in this app's key store under the Groq provider.
        assertEquals("groq-key", keys.transcriptionKey(TranscriptionProvider.GROQ))
    }
}
