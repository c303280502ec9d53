/*
 * Draws the status strip: a spaced STATUS label followed by either one success line or a checklist
 * of four StatusRow entries. Each row gets its current flag, a label, a button caption, false and
 * a click action. The mic row launches the RECORD_AUDIO request, the key row defers to the passed
 * accessibility callback, and the other two start activities through the given context.
 */
package app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun StatusStripContent(
    allReady: Boolean,
    context: Context,
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    accessibilityAction: () -> Unit,
    recordsScreenOff: Boolean,
    assistAllowed: Boolean,
    micAllowedState: MutableState<Boolean>,
    talkIntoTextState: MutableState<Boolean>,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            "STATUS",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            letterSpacing = 1.2.sp,
            style = MaterialTheme.typography.labelMedium,
        )
        // allReady comes from the caller and is not derived here from the four flags, so the
        // checklist can hide even while a flag is false.
        if (allReady) {
            Text("All good — talk anywhere", color = AllGoodColor, fontWeight = FontWeight.Bold)
        } else {
            // Reading micAllowedState.value during composition makes this strip recompose when the
            // state holder updates it.
            StatusRow(micAllowedState.value, "Microphone allowed", "Allow", false) {
                micLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
            StatusRow(talkIntoTextState.value, "Talk into text", "Add key", false) {
                accessibilityAction()
            }
            StatusRow(recordsScreenOff, "Records with the screen off", "Open", false) {
                // getLaunchIntentForPackage may return null, in which case the click does nothing.
                context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                    context.startActivity(it)
                }
            }
            StatusRow(assistAllowed, "Send Assist + Magic allowed (accessibility)", "Allow", false) {
                context.startActivity(
                    Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }
}
