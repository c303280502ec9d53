package app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.belnevex.voice.audio.DictationService
import com.belnevex.voice.audio.RecordingStore
import functions.Action0

/** Runs a stored toggle; kind 0 is the advanced section's header. */
class ToggleAction(private val toggle: () -> Unit, private val kind: Int) : () -> Unit {
    override fun invoke() = toggle()
}

/** Card buttons that need only a context: 1 opens accessibility settings, 2 copies, 3 shares the last transcript. */
class ContextAction(private val context: Context, private val kind: Int) : Action0 {
    override fun invoke() = when (kind) {
        1 -> onOpenAccessibility(context)()
        2 -> onCopy(context)()
        else -> onShare(context)()
    }
}

/** The recover card's buttons: 0 recovers the interrupted recording, 1 discards it. */
class RecordingRecoveryAction(
    private val context: Context,
    private val recoverState: MutableState<String?>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        if (kind == 0) {
            context.startForegroundService(Intent(context, DictationService::class.java).setAction(DictationService.ACTION_RECOVER))
            recoverState.value = "Recovering your recording..."
        } else {
            recoverState.value = "Discarded ${RecordingStore.discardPendingRecovery(context)} recording(s)"
        }
    }
}
