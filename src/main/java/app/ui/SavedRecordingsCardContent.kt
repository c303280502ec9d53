/*
 * Renders the saved-recordings card: a bold heading, a hint line, then one row per draft showing
 * its formatted date, its character count and two buttons. Open wraps the draft, the preferences
 * and the context in a HomeScreenAction, while Copy wraps the context and the draft in an
 * ActionCallback. Each callback object is remembered against its inputs, so recompositions reuse
 * it until a key changes.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.voice2.VoicePreferences
import com.belnevex.voice.audio.ActionCallback
import com.belnevex.voice.audio.RecordingStore
import java.text.DateFormat
import java.util.Date

@Composable
internal fun SavedRecordingsCardContent(
    drafts: List<RecordingStore.SavedDraft>,
    actions: VoicePreferences,
    context: Context,
    dateFormat: DateFormat,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Saved recordings",
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "Recent recovered and completed drafts stay here. Open one above or copy it directly.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Rows follow the list's order; an empty list leaves only the heading and the hint.
        drafts.forEach { draft ->
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Date and length take the remaining width; the buttons sit at the end
                Column(
                    Modifier
                        .weight(1f)
                        .padding(end = 8.dp),
                ) {
                    Text(
                        dateFormat.format(Date(draft.lastModified)),
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "${draft.text.length} characters",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Button(
                    onClick = remember(draft, actions, context) { HomeScreenAction(draft, actions, context) }::invoke,
                ) {
                    Text("Open")
                }
                Button(
                    onClick = remember(context, draft) { ActionCallback(1, context, draft) }::invoke,
                    modifier = Modifier.padding(start = 6.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = CopyButtonContainerColor,
                        contentColor = CopyButtonContentColor,
                    ),
                ) {
                    Text("Copy")
                }
            }
        }
    }
}
