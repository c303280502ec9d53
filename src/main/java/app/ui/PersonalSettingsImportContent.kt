/*
 * Shows a setup section whose message depends on two flags, with settingsCopied taking precedence
 * over hasLegacyData. A copy button appears only when settings are not yet copied and legacy data
 * exists. Whatever text errorMessage holds is shown at the bottom, and nothing is shown there
 * while it is null.
 */
package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.voice2.SettingsTransferSource

@Composable
fun PersonalSettingsImportContent(
    settingsCopied: Boolean,
    hasLegacyData: Boolean,
    importController: SettingsTransferSource,
    importAction: () -> Unit,
    errorMessage: MutableState<String?>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        val header = "PERSONAL SETUP"
        val headerStyle: TextStyle = MaterialTheme.typography.labelMedium
        // First matching branch wins: with settingsCopied true and hasLegacyData true, the copied
        // message is shown and the button below is hidden.
        val body = if (settingsCopied) {
            "Settings copied securely from Quillby Voice."
        } else if (hasLegacyData) {
            "Copy keys, preferences, and any saved retry transcript from Quillby Voice."
        } else {
            "Install Quillby Voice first; your existing data remains there."
        }
        Text(
            text = header,
            style = headerStyle,
            letterSpacing = 1.2.sp
        )
        Text(
            text = body,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        if (!settingsCopied && hasLegacyData) {
            // errorMessage is not a remember key, so the action keeps whichever state object it
            // was first built with until importController or importAction changes.
            val copyAction = remember(importController, importAction) {
                HomeScreenAction(importController, importAction, errorMessage, 2)
            }
            Button(
                onClick = copyAction::invoke,
                modifier = Modifier.fillMaxWidth(),
                content = copySettingsButton
            )
        }
        // Reading the state here subscribes the Column, so setting or clearing the message redraws
        // only this section.
        val error = errorMessage.value
        if (error != null) {
            Text(
                text = error,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
