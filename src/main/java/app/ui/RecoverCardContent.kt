/*
 * Lays out a recovery card as a row, with the explanatory text on the left and a column of two
 * buttons on the right. Both buttons run a RecordingRecoveryAction built from the same context and
 * recoverState, and the two actions differ only in their trailing int (0 and 1). recoverState is
 * passed to the actions but never read here, so changes to it do not recompose this card by
 * themselves.
 */
package app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnevex.voice.ui.HomeColors

@Composable
fun RecoverCardContent(
    context: Context,
    recoverState: MutableState<String?>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this column the width left over once the button column has been
        // measured, so a long body wraps instead of pushing the buttons off screen. The end
        // padding keeps a 12dp gap between the text and the buttons.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp)
        ) {
            val title = "You have an unsaved recording"
            val titleColor = HomeColors.AccentColor
            val body = "A dump was interrupted before it finished. Recover it or dismiss it."
            val bodyStyle = MaterialTheme.typography.bodySmall
            val bodyColor = MaterialTheme.colorScheme.onSurfaceVariant
            Text(
                text = title,
                color = titleColor,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = body,
                color = bodyColor,
                style = bodyStyle
            )
        }
        // Without a weight, this column takes only the width its buttons need, and the buttons
        // stack vertically 8dp apart.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Remembered on context and recoverState, so each action instance survives
            // recomposition and is rebuilt only when one of those references changes.
            val recoverAction = remember(context, recoverState) { RecordingRecoveryAction(context, recoverState, 0) }
            Button(
                onClick = recoverAction,
                colors = ButtonDefaults.buttonColors(
                    containerColor = HomeColors.AccentColor,
                    contentColor = HomeColors.OnAccentColor
                ),
                content = recoverButton
            )
            val dismissAction = remember(context, recoverState) { RecordingRecoveryAction(context, recoverState, 1) }
            OutlinedButton(
                onClick = dismissAction,
                content = dismissOutlined
            )
        }
    }
}
