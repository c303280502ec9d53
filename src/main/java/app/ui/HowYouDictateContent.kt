/*
 * Renders the dictation settings section: a header, a toggle for the floating button, a full-width
 * button that appears only while the keyboard bar is not shown, and a toggle for word clean-up.
 * Each toggle reads its MutableState for both its checked flag and its description, so a write to
 * that state recomposes the section with the matching text. Each toggle's change callback is a
 * SettingChangeHandler built from the shared VoicePreferences, that toggle's state and a fixed
 * int. The handlers and the button action are remembered, so recomposition reuses them until their
 * keys change.
 */
package app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.voice2.VoicePreferences
import com.belnevex.voice.ui.HomeColors

@Composable
fun HowYouDictateContent(
    dictateEnabled: MutableState<Boolean>,
    settingsController: VoicePreferences,
    keyboardBarShown: Boolean,
    context: Context,
    cleanUpEnabled: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        val header = "HOW YOU DICTATE"
        val headerStyle: TextStyle = MaterialTheme.typography.labelMedium
        val headerColor: Color = MaterialTheme.colorScheme.onSurfaceVariant
        // Reading dictateEnabled.value during composition subscribes this scope, so any write to
        // the state redraws the description and the switch together.
        val isOn = dictateEnabled.value
        val dictateDesc = if (isOn) "On — a floating Quillby icon types for you, no keyboard needed. It hides while the keyboard bar is open." else "Off — floating button hidden. Send Assist still works for Quillby Voice."
        val dictateChecked = dictateEnabled.value
        // Keyed on the state object and the preferences, so the handler is rebuilt only when
        // either reference changes; the two handlers differ only in their state and the trailing
        // int (8 here, 9 below).
        val onDictateChange = remember(dictateEnabled, settingsController) { SettingChangeHandler(settingsController, dictateEnabled, 8) }
        Text(
            text = header,
            color = headerColor,
            style = headerStyle,
            letterSpacing = 1.2.sp
        )
        SettingToggle(
            title = "Magic Mode (floating zero-tap button)",
            desc = dictateDesc,
            checked = dictateChecked,
            onCheckedChange = onDictateChange
        )
        // When keyboardBarShown is true, nothing is emitted here, and the 8dp spacing falls
        // directly between the two toggles.
        if (!keyboardBarShown) {
            // Kept across recompositions for the same context, so the button's onClick stays the
            // same instance.
            val skipAction = remember(context) { ContextAction(context, 1) }
            Button(
                onClick = skipAction,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = HomeColors.AccentColor,
                    contentColor = HomeColors.OnAccentColor
                ),
                content = allowAccessibilityButton
            )
        }
        // Same pattern as the first toggle: one read of cleanUpEnabled drives both the description
        // and the checked flag.
        val isCleanOn = cleanUpEnabled.value
        val cleanDesc = if (isCleanOn) "On — Quillby fixes ums and punctuation. Texting apps stay raw (that's you)." else "Off — every word kept, ums and all, without an automatic final period. The bar's RAW/CLEAN chip overrides per app."
        val cleanChecked = cleanUpEnabled.value
        val onCleanChange = remember(cleanUpEnabled, settingsController) { SettingChangeHandler(settingsController, cleanUpEnabled, 9) }
        SettingToggle(
            title = "Clean up my words",
            desc = cleanDesc,
            checked = cleanChecked,
            onCheckedChange = onCleanChange
        )
    }
}
