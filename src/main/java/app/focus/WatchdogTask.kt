/*
 * Main-thread timed actions chosen by kind. Kind 0 republishes the focused field unless a draft
 * session exists, kind 1 releases the keyboard, and any other kind logs a warning and
 * force-releases it.
 */
package app.focus

import android.util.Log

import com.belnevex.voice.service.VoiceOverlayService

class WatchdogTask(val service: VoiceOverlayService, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> if (service.draftSessionId == null) service.focusTracker.publishFocusedField()
            1 -> service.releaseKeyboard()
            else -> {
                Log.w("VoiceOverlayService", "Keyboard suppression watchdog fired — force-restoring keyboard")
                service.releaseKeyboard()
            }
        }
    }
}
