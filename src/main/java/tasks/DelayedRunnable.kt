package tasks

import overlay.VoiceHintBubble

/** The hint's auto-hide (kind 11): runs the bubble's hide action. */
class DelayedRunnable(private val bubble: VoiceHintBubble, private val kind: Int) : Runnable {
    override fun run() {
        bubble.callback.invoke()
    }
}
