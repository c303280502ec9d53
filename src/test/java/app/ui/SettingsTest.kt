/*
 * Checks that the settings actions write the stored settings correctly, using the test context's
 * real preference stores under AndroidJUnit4. One test saves providers, keys and vocabulary
 * through SaveSettingsAction. Another pairs each SettingChangeHandler kind with the
 * PrefStateInitializer kind that reads its value back, and checks the stop-slider rule. Two tests
 * drive the settings import through HomeScreenAction kind 2 against an exporter whose answers come
 * from its shared preferences. JUnit makes a new instance per test, so followUps starts at zero in
 * each.
 */
package app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.PrefsProvider
import app.cleanup.Action
import app.voice2.ApiKeyRepository
import app.voice2.LlmProvider
import app.voice2.SettingsTransferSource
import app.voice2.TranscriptionProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import stubs.exporter.SettingsExportStandIn
import testing.TestEnv

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    private val context = TestEnv.context
    private val voicePrefs = PrefsProvider.getPreferences(context)
    private val keys = ApiKeyRepository(context)

    /**
     * Wraps strings and booleans alike as MutableState<Any> for the actions' inputs.
     */
    private fun state(value: Any): MutableState<Any> = mutableStateOf(value)

    @Test
    fun saveKeysStoresBothProvidersAndAllFiveKeys() {
        // After the two stores and the context come the transcription and cleanup providers, two
        // transcription keys, three cleanup keys, and then the vocabulary. The trailing () runs
        // the action.
        SaveSettingsAction(
            keys, voicePrefs, context, state("GEMINI"), state("OPENAI"),
            state("groq-t"), state(" gemini-t "), state("groq-c"), state("gemini-c"), state("openai-c"), state(" Kubernetes, Grafana "),
        )()
        // Provider names given as strings are read back as enum values.
        assertEquals(TranscriptionProvider.GEMINI to LlmProvider.OPENAI, keys.transcriptionProvider() to keys.cleanupProvider())
        // The padded second key comes back trimmed, so saving trims keys.
        assertEquals("groq-t" to "gemini-t", keys.transcriptionKey(TranscriptionProvider.GROQ) to keys.transcriptionKey(TranscriptionProvider.GEMINI))
        assertEquals("openai-c", keys.cleanupKey())
        // The first two LlmProvider entries are read directly under llmKeyName, and they must hold
        // the fifth and sixth state arguments in that order.
        assertEquals(listOf("groq-c", "gemini-c"), LlmProvider.entries.take(2).map { keys.prefs.getString(ApiKeyRepository.llmKeyName(it), null) })
        // The last field is the vocabulary: it is saved as such and leaves the cleanup prompt alone.
        assertEquals("Kubernetes, Grafana" to null, voicePrefs.prefs.getString("custom_vocab", null) to voicePrefs.prefs.getString("custom_cleanup_prompt", null))
    }

    @Test
    fun whatEachSettingWritesItsInitializerReadsBack() {
        // SettingChangeHandler kind, the value written, PrefStateInitializer kind, the value read back.
        val cases = listOf(
            Triple(0, false, 8), Triple(1, false, 5), Triple(2, " send, go ", 6), Triple(3, false, 7),
            Triple(4, " Kubernetes, Grafana ", 4), Triple(5, " Be brief ", 3), Triple(6, false, 0),
            Triple(7, true, 1), Triple(8, true, 11), Triple(9, true, 12),
        )
        // Each state starts as the opposite boolean, or true for text values, before the handler
        // writes its value.
        for ((change, value, init) in cases) {
            // For example, case (2, " send, go ", 6) writes padded text with handler kind 2, and
            // initializer kind 6 must read "send, go".
            SettingChangeHandler(voicePrefs, state(!(value as? Boolean ?: false)), change)(value)
            // Text is expected back trimmed, and booleans come back as written.
            val expected = (value as? String)?.trim() ?: value
            assertEquals("kind $change", expected, (PrefStateInitializer(voicePrefs, init)() as MutableState<*>).value)
        }
        // After the loop the auto-cleanup flag reads true, set by one of the true-valued cases.
        assertEquals(true, voicePrefs.prefs.getBoolean("auto_cleanup_enabled", false))

        // The stop slider follows a warning moved past it, staying three seconds later.
        val warn = mutableFloatStateOf(16f)
        val stop = mutableFloatStateOf(18f)
        HomeScreenAction(voicePrefs, warn, stop, 0)()
        // 16 + 3 = 19 is more than 18, so stop is raised to 19.
        assertEquals(19f, stop.floatValue)
        // A fresh initializer of kind 10 also reads 19, so the raised value was stored.
        assertEquals(19f, (PrefStateInitializer(voicePrefs, 10)() as MutableFloatState).floatValue)
    }

    /**
     * Counts runs of the import's follow-up action.
     */
    private var followUps = 0
    private val followUp = object : Action {
        // Post-increment returns the old count as the action's result.
        override fun invoke(): Any? = followUps++
    }

    /**
     * Runs one import and returns the message it set, or null if it set none.
     */
    private fun import(): String? {
        val message = mutableStateOf<String?>(null)
        HomeScreenAction(SettingsTransferSource(context), followUp, message, 2)()
        return message.value
    }

    @Test
    fun importReportsAMissingUnwillingOrUnknownExporter() {
        // With no exporter installed, the import reports the source app as unavailable.
        assertEquals("Bidet AI is not available.", import())
        SettingsExportStandIn.install()
        val exporter = SettingsExportStandIn.settings(context)
        // With ALLOWED set to false, the exporter refuses the transfer.
        exporter.edit().putBoolean(SettingsExportStandIn.ALLOWED, false).commit()
        assertEquals("Android refused the secure app-to-app transfer.", import())
        // Schema 2 is not recognized.
        exporter.edit().putBoolean(SettingsExportStandIn.ALLOWED, true).putInt("schema", 2).commit()
        assertEquals("The saved settings format was not recognized.", import())
        // Schema 1 on its own still gives the unrecognized-format message.
        exporter.edit().putInt("schema", 1).commit()
        assertEquals("The saved settings format was not recognized.", import())
        // None of the failed imports ran the follow-up.
        assertEquals(0, followUps)
    }

    @Test
    fun importCopiesOnceAndKeepsWhatIsAlreadySet() {
        SettingsExportStandIn.install()
        // Seeds the exporter with providers, keys, flags, offset, vocabulary and a saved
        // transcript under the exporter's key names.
        SettingsExportStandIn.settings(context).edit()
            .putString("transcription_provider", "GEMINI").putString("llm_provider", "OPENAI").putString("default_mode", "CLEAN")
            .putString("transcription_gemini", "gemini-t").putString("cleanup_openai", "openai-c")
            .putBoolean("magic_mode", true).putInt("mic_offset", 80).putString("custom_vocab", "Kubernetes")
            .putString("last_saved_transcript", "buy milk").commit()
        // A transcription provider already set locally must survive the import.
        keys.prefs.edit().putString("transcription_provider", "GROQ").commit()
        // The local offset 40 must win over the exported 80.
        voicePrefs.prefs.edit().putInt("mic_offset_dp", 40).commit()

        assertEquals(true, import()!!.startsWith("Settings and saved retry text copied."))
        // The local provider GROQ stays, and the unset cleanup provider is taken from the export.
        assertEquals(TranscriptionProvider.GROQ to LlmProvider.OPENAI, keys.transcriptionProvider() to keys.cleanupProvider())
        assertEquals("gemini-t" to "openai-c", keys.transcriptionKey(TranscriptionProvider.GEMINI) to keys.cleanupKey())
        val settings = voicePrefs.prefs
        // The offset stays 40, and the exported magic_mode lands under magic_mode_enabled.
        assertEquals(40 to true, settings.getInt("mic_offset_dp", 0) to settings.getBoolean("magic_mode_enabled", false))
        // The vocabulary string is read back as a one-item list.
        assertEquals(listOf("Kubernetes"), voicePrefs.getCustomVocab())
        // last_saved_transcript is stored as last_walk_transcript, and default_mode is copied
        // under the same key.
        assertEquals("buy milk" to "CLEAN", settings.getString("last_walk_transcript", null) to settings.getString("default_mode", null))

        // A second import copies nothing and reports that the settings were already copied.
        assertEquals("Settings were already copied.", import())
        // The follow-up ran once, for the single import that copied settings.
        assertEquals(1, followUps)
    }
}
