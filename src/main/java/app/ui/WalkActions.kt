/*
 * Builds click handlers bound to a Context that start or stop the walk-and-talk dictation
 * foreground service, open system settings screens, and copy or share the last transcript held in
 * WalkTalkState. Each function returns a lambda, so the context is captured when the handler is
 * created and used later when it runs.
 */
package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import com.belnevex.voice.audio.DictationService
import com.belnevex.voice.audio.WalkTalkState

/**
 * Treats the Starting microphone status as active too, so a tap during startup sends STOP_WALK;
 * this check only works if the status string matches the one set below exactly.
 */
internal fun onWalkToggle(context: Context): () -> Unit = {
    if (WalkTalkState.recording || WalkTalkState.status == "Starting microphone...") {
        context.startForegroundService(Intent(context, DictationService::class.java).setAction("com.belnevex.voice.action.STOP_WALK"))
        WalkTalkState.status = "Stopping..."
    } else {
        // Setting the status before starting the service means a second tap right away already
        // takes the stop branch.
        WalkTalkState.status = "Starting microphone..."
        context.startForegroundService(Intent(context, DictationService::class.java).setAction("com.belnevex.voice.action.START_WALK"))
    }
}

internal fun onOpenAccessibility(context: Context): () -> Unit = {
    context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
}

internal fun onCopy(context: Context): () -> Unit = {
    context.getSystemService(ClipboardManager::class.java)!!
        .setPrimaryClip(ClipData.newPlainText("Bidet AI dump", WalkTalkState.lastTranscript))
    Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
}

/**
 * Wraps the send intent in a chooser titled Share dump, so the user picks the target app on each
 * share.
 */
internal fun onShare(context: Context): () -> Unit = {
    context.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Bidet AI brain-dump")
                .putExtra(Intent.EXTRA_TEXT, WalkTalkState.lastTranscript),
            "Share dump",
        ),
    )
}

internal fun onOpenSystemSettings(context: Context): () -> Unit = {
    context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName)))
}

internal fun onOpenDefaultAssistSettings(context: Context): () -> Unit = {
    context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
}
