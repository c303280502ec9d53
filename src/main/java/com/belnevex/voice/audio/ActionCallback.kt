/*
 * Runs one of two no-argument actions chosen by an integer selector. Selector 0 passes a shared
 * reference and a queue job to DictationService.markPipelineFilePersisted. Any other value copies
 * a saved draft's text to the clipboard and shows a short toast.
 */
package com.belnevex.voice.audio

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import kotlin.jvm.internal.Ref

// No-argument callback; [selector] picks which action runs.
internal class ActionCallback(private val selector: Int, private val context: Any, private val argument: Any?) : () -> Any? {
    override fun invoke(): Any? = when (selector) {
        // The call's own return value is the result. The other branch returns Unit.
        0 -> DictationService.markPipelineFilePersisted(context as Ref.ObjectRef<*>, argument as TranscriptionQueue.Job)
        else -> {
            val ctx = context as Context
            ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(
                ClipData.newPlainText(
                    "Sample Notes saved recording",
                    (argument as RecordingStore.SavedDraft).text
                )
            )
            Toast.makeText(ctx, "Copied", Toast.LENGTH_SHORT).show()
        }
    }
}
