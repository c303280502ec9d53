/*
 * Renders the walk-and-talk hero card from three exclusive display states chosen in priority
 * order: recording over starting, and starting over idle. The same ordering drives the dot color,
 * the inner icon, the title and the subtitle, so a caller passing both flags as true sees the
 * recording view. The elapsed text appears only while recording, and the error line is hidden
 * while recording.
 */
package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnevex.voice.ui.HomeColors

@Composable
fun WalkHeroCard(
    recording: Boolean,
    starting: Boolean,
    elapsed: String,
    error: String?,
) {
    // Example: recording false and starting true gives PendingColor, while both false gives
    // AccentColor.
    val dotColor = when {
        recording -> HomeColors.AlertColor
        starting  -> HomeColors.PendingColor
        else      -> HomeColors.AccentColor
    }
    Row(modifier = Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(64.dp).clip(CircleShape).background(dotColor),
            contentAlignment = Alignment.Center,
        ) {
            // While recording, a rounded 22 dp square is drawn as a stop icon inside the 64 dp
            // dot; otherwise a 26 dp circle is drawn instead.
            if (recording) Box(Modifier.size(22.dp).clip(RoundedCornerShape(4.dp)).background(HomeColors.StopIconColor))
            else Box(Modifier.size(26.dp).clip(CircleShape).background(HomeColors.IdleDotColor))
        }
        Column(Modifier.padding(start = 16.dp), horizontalAlignment = Alignment.Start) {
            Text(when {
                // The elapsed text is shown exactly as passed in, so any formatting is up to the
                // caller.
                recording -> "Recording...  $elapsed"
                starting  -> "Starting..."
                else      -> "Start a walk-and-talk"
            }, color = MaterialTheme.colorScheme.onBackground, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge)
            Text(when {
                recording -> "Screen can turn off - keep talking. Tap to stop and save."
                starting  -> "Waiting for microphone audio. Tap to cancel."
                else      -> "Record a long brain dump. Keeps going in your pocket."
            }, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            // Error and storage messages use the alert color, other status text the accent color.
            if (!recording) error?.let {
                // A null error draws nothing, and the match is case-sensitive, so a message with
                // error in lowercase gets the accent color.
                Text(it, style = MaterialTheme.typography.bodySmall,
                    color = if (it.contains("Error") || it.contains("Storage"))
                        HomeColors.AlertColor else HomeColors.AccentColor)
            }
        }
    }
}
