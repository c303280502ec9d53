package app.ui

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.PrefsProvider
import app.voice2.ApiKeyRepository
import app.voice2.LlmProvider
import app.voice2.SettingsTransferSource
import app.voice2.VoicePreferences
import com.belnevex.voice.audio.RecordingStore
import com.belnevex.voice.audio.WalkTalkState
import com.belnevex.voice.service.VoiceOverlayService
import java.text.DateFormat
import kotlin.math.roundToInt
import ui.lowered

// The home screen's sections, called by HomeScreenContent with its composer.

/** How you dictate: Magic Mode and cleanup. */
fun PreferencesHeader(prefs: VoicePreferences, composer: Composer, changed: Int) = lowered(composer) {
    val context = LocalContext.current
    val magic = remember { stateOf<Boolean>(PrefStateInitializer(prefs, 11)) }
    val clean = remember { stateOf<Boolean>(PrefStateInitializer(prefs, 12)) }
    HowYouDictateContent(magic, prefs, accessibilityEnabled(context), context, clean)
}

/** The walk-and-talk card: tap to start or stop, with the running time. */
fun IndexHeader(index: Int, composer: Composer, changed: Int) = lowered(composer) {
    val context = LocalContext.current
    val recording = WalkTalkState.recording
    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    LaunchedEffect(recording) { RecordingTimerLoop(now) }
    val seconds = ((now.longValue - WalkTalkState.startRealtimeMs) / 1000).coerceAtLeast(0)
    val toggle = remember(context) { onWalkToggle(context) }
    Card(Modifier.fillMaxWidth().clickable(onClick = toggle)) {
        WalkHeroCard(
            recording,
            WalkTalkState.status == WalkTalkState.STATUS_STARTING_MIC,
            "%d:%02d".format(seconds / 60, seconds % 60),
            WalkTalkState.status,
        )
    }
}

/** The last recording card, starting from the transcript saved last time. */
fun PreferencesSection(prefs: VoicePreferences, composer: Composer, changed: Int) = lowered(composer) {
    val context = LocalContext.current
    LaunchedEffect(prefs) {
        if (WalkTalkState.lastTranscript.isEmpty()) {
            WalkTalkState.lastTranscript = prefs.prefs.getString("last_walk_transcript", null).orEmpty()
        }
    }
    if (WalkTalkState.lastTranscript.isNotBlank()) {
        Card(Modifier.fillMaxWidth()) { ComposableContent(context, 2)(currentComposer, 0) }
    }
}

/** Saved recordings, read again on each refresh. */
fun IndexedPreferencesSection(index: Int, prefs: VoicePreferences, composer: Composer, changed: Int) = lowered(composer) {
    val context = LocalContext.current
    val drafts = remember(index) { RecordingStore.recentDrafts(context) }
    if (drafts.isNotEmpty()) {
        Card(Modifier.fillMaxWidth()) {
            SavedRecordingsCardContent(drafts, prefs, context, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT))
        }
    }
}

/** The one-time settings import; a finished import runs [runner], which refreshes the screen. */
fun ActionSection(runner: () -> Unit, composer: Composer, index: Int, changed: Int) = lowered(composer) {
    val context = LocalContext.current
    val source = remember(context) { SettingsTransferSource(context) }
    val message = remember { mutableStateOf<String?>(null) }
    val copied = PrefsProvider.getPreferences(context).prefs.getBoolean("settings_transfer_v1_complete", false)
    val available = remember(index) {
        context.contentResolver.acquireUnstableContentProviderClient(source.transferUri)?.also { it.close() } != null
    }
    Card(Modifier.fillMaxWidth()) { PersonalSettingsImportContent(copied, available, source, runner, message) }
}

/** The status strip; "Add key" runs [runner], which opens the advanced section with the keys. */
fun ApiKeySection(index: Int, repository: ApiKeyRepository, prefs: VoicePreferences, runner: () -> Unit, composer: Composer, changed: Int) =
    lowered(composer) {
        val context = LocalContext.current
        val micAllowed = remember(index) {
            mutableStateOf(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        }
        val hasKey = remember(index) { mutableStateOf(repository.hasTranscriptionKey()) }
        val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { micAllowed.value = it }
        val screenOff = remember(index) {
            context.getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(context.packageName)
        }
        val assist = remember(index) { accessibilityEnabled(context) }
        Card(Modifier.fillMaxWidth()) {
            StatusStripContent(micAllowed.value && hasKey.value && screenOff && assist, context, launcher, runner, screenOff, assist, micAllowed, hasKey)
        }
    }

/** The recover card, while an interrupted recording waits. */
fun IndexedSettingsSection(index: Int, prefs: VoicePreferences, composer: Composer, changed: Int) = lowered(composer) {
    val context = LocalContext.current
    val recoverState = remember { mutableStateOf<String?>(null) }
    if (remember(index, recoverState.value) { RecordingStore.hasPendingRecovery(context) }) {
        Card(Modifier.fillMaxWidth()) { RecoverCardContent(context, recoverState) }
    }
}

/** The advanced card: its header toggles the body. */
fun AdvancedSection(
    expanded: Boolean,
    toggle: () -> Unit,
    repository: ApiKeyRepository,
    prefs: VoicePreferences,
    composer: Composer,
    changed: Int,
) = lowered(composer) {
    Card(Modifier.fillMaxWidth()) { AdvancedSectionContent(toggle, expanded, repository, prefs)(currentComposer, 0) }
}

/** Providers and keys, cleanup prompt and vocabulary, voice commands, silence, overlay and per-app settings. */
@Suppress("UNCHECKED_CAST")
fun AdvancedSectionBody(repository: ApiKeyRepository, prefs: VoicePreferences, composer: Composer, changed: Int) = lowered(composer) {
    val context = LocalContext.current
    val transcription = remember { dictationProvider(repository) as MutableState<Any> }
    val cleanup = remember { assistProvider(repository) as MutableState<Any> }
    val keys = remember {
        KEY_NAMES.map { mutableStateOf<Any>(repository.prefs.getString(it, null).orEmpty()) }
    }
    val prompt = remember { stateOf<Any>(PrefStateInitializer(prefs, 3)) }
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = remember { ProviderCycler(transcription, 0) }) { ButtonLabel(transcription, 0)(this, currentComposer, 0) }
        OutlinedTextField(
            value = keys[if (transcription.value == "GROQ") 0 else 1].value as String,
            onValueChange = remember { TranscriptionKeyHandler(transcription, keys[0], keys[1]) },
            label = { ComposableContent(transcription, 0)(currentComposer, 0) },
            modifier = Modifier.fillMaxWidth(),
        )
        Button(onClick = remember { ProviderCycler(cleanup, 1) }) { ButtonLabel(cleanup, 1)(this, currentComposer, 0) }
        OutlinedTextField(
            value = keys[2 + LlmProvider.valueOf(cleanup.value as String).ordinal].value as String,
            onValueChange = remember { LlmKeyHandler(cleanup, keys[2], keys[3], keys[4]) },
            label = { ComposableContent(cleanup, 1)(currentComposer, 0) },
            modifier = Modifier.fillMaxWidth(),
        )
        TextSetting("Cleanup prompt (optional)", prompt, SettingChangeHandler(prefs, prompt, 5))
        val vocab = remember { stateOf<Any>(PrefStateInitializer(prefs, 4)) }
        Button(
            onClick = remember { SaveSettingsAction(repository, prefs, context, transcription, cleanup, keys[0], keys[1], keys[2], keys[3], keys[4], vocab) },
            content = saveKeysButton,
        )
        TextSetting("Custom words (comma separated)", vocab, SettingChangeHandler(prefs, vocab, 4))
        ToggleSetting(prefs, 5, 1, "Say an action", "End with a keyword such as \"send\" to press it.")
        val keywords = remember { stateOf<Any>(PrefStateInitializer(prefs, 6)) }
        TextSetting("Action keywords", keywords, SettingChangeHandler(prefs, keywords, 2))
        ToggleSetting(prefs, 7, 3, "Undo action", "Say \"undo\" to take back the last insert.")
        ToggleSetting(prefs, 8, 0, "Stop on silence", "Warn, then stop recording after a long pause.")
        val warn = remember { PrefStateInitializer(prefs, 9)() as MutableFloatState }
        val stop = remember { PrefStateInitializer(prefs, 10)() as MutableFloatState }
        Text("Warn after ${warn.floatValue.roundToInt()} s of silence")
        Slider(
            value = warn.floatValue,
            onValueChange = { warn.floatValue = it },
            onValueChangeFinished = remember { HomeScreenAction(prefs, warn, stop, 0) }::invoke,
            valueRange = 3f..60f,
        )
        Text("Stop after ${stop.floatValue.roundToInt()} s of silence")
        Slider(
            value = stop.floatValue,
            onValueChange = { stop.floatValue = it.coerceAtLeast(warn.floatValue + 3) },
            onValueChangeFinished = { prefs.prefs.edit().putInt("silence_stop_ms", (stop.floatValue * 1000).toInt()).apply() },
            valueRange = 6f..63f,
        )
        val offset = remember { PrefStateInitializer(prefs, 2)() as MutableFloatState }
        Text("Floating mic height: ${offset.floatValue.roundToInt()} dp")
        Slider(
            value = offset.floatValue,
            onValueChange = { offset.floatValue = it },
            onValueChangeFinished = { prefs.prefs.edit().putInt("mic_offset_dp", offset.floatValue.roundToInt()).apply() },
            valueRange = 24f..200f,
        )
        ToggleSetting(prefs, 1, 7, "On-device transcription", "Transcribe without the cloud when the model is installed.")
        ToggleSetting(prefs, 0, 6, "Self-clean animation", "Show cleanup as it happens.")
        val modes = remember { mutableStateOf<Any?>(prefs.getPerAppModes()) }
        (modes.value as Map<String, String>).forEach { (pkg, mode) ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("$pkg: $mode", Modifier.weight(1f))
                OutlinedButton(onClick = remember(pkg) { HomeScreenAction(prefs, pkg, modes, 1) }::invoke, content = forgetOutlined)
            }
        }
    }
}

private val KEY_NAMES = listOf(
    "transcription_api_key_groq", "transcription_api_key_gemini",
    "cleanup_api_key_groq", "cleanup_api_key_gemini", "cleanup_api_key_openai",
)

@Suppress("UNCHECKED_CAST")
private fun <T> stateOf(initializer: PrefStateInitializer): MutableState<T> = initializer() as MutableState<T>

@Composable
private fun ToggleSetting(prefs: VoicePreferences, initKind: Int, changeKind: Int, title: String, desc: String) {
    val state = remember { stateOf<Any>(PrefStateInitializer(prefs, initKind)) }
    SettingToggle(title, desc, state.value as Boolean, remember { SettingChangeHandler(prefs, state, changeKind) })
}

@Composable
private fun TextSetting(label: String, state: MutableState<Any>, onChange: (Any?) -> Unit) {
    OutlinedTextField(value = state.value as String, onValueChange = onChange, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
}

/** Whether the user has switched on the overlay service in accessibility settings. */
internal fun accessibilityEnabled(context: Context): Boolean =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        ?.contains(ComponentName(context, VoiceOverlayService::class.java).flattenToString()) == true
