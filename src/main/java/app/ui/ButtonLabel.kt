/*
 * Renders one text label inside a row-scoped composable slot, with the text chosen by mode. Mode 0
 * shows the transcription provider named in a MutableState<String>, mode 1 shows the cleanup
 * provider from the same kind of state, and any other mode shows captured as a plain String. Each
 * branch either skips through the composer or shows the label, wrapping the call in a trace
 * section that is opened and closed only while tracing is active.
 */
package app.ui

import material.TextLabel

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import app.voice2.LlmProvider
import app.voice2.TranscriptionProvider

import androidx.compose.foundation.layout.RowScope

/**
 * captured must match mode: a MutableState<String> holding an enum constant name for modes 0 and
 * 1, and a String for every other mode. A mismatch only shows up as a failed cast when invoke
 * runs.
 */
internal class ButtonLabel(val captured: Any?, val mode: Int) :
    Function3<RowScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(buttonScope: RowScope, composer: Composer, changed: Int) {
        when (mode) {
            0 -> {
                // Skip when nothing changed and the composer allows skipping.
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Both the start and the end call are guarded by the same tracing check, so no
                    // section is begun or ended while tracing is off.
                    if (isTraceInProgress()) {
                        traceEventStart(1914040132, changed, -1,
                            "com.belnevex.voice.ui.AdvancedContent.<anonymous>.<anonymous> (MainActivity.kt:929)")
                    }
                    // valueOf throws if the state holds a name that is not a TranscriptionProvider
                    // constant, so whatever writes this state must store constant names only.
                    TextLabel.show("Transcription runs on: ${TranscriptionProvider.valueOf((captured as MutableState<String>).value).label} (tap to switch)",
                        null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            }
            1 -> {
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(-158020165, changed, -1,
                            "com.belnevex.voice.ui.AdvancedContent.<anonymous>.<anonymous> (MainActivity.kt:984)")
                    }
                    // This has the same contract as mode 0, but the name is looked up in
                    // LlmProvider, so the state must hold one of its constant names.
                    TextLabel.show("Cleanup runs on: ${LlmProvider.valueOf((captured as MutableState<String>).value).label} (tap to switch)",
                        null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            }
            else -> {
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    if (isTraceInProgress()) {
                        traceEventStart(1062366274, changed, -1,
                            "com.belnevex.voice.ui.StatusRow.<anonymous>.<anonymous> (MainActivity.kt:753)")
                    }
                    // The text is shown exactly as captured, and a null captured fails this cast.
                    TextLabel.show(captured as String, null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            }
        }
    }
}
