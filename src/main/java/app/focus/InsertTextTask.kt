/*
 * Runs off the main thread and hands every outcome to the service's main handler as a posted
 * Runnable. The cancel token is rechecked between steps, so a stale request returns early. Once a
 * node is found, the finally block still recycles it and posts DeferredServiceAction kind 3 on
 * every path, including early returns.
 */
package app.focus

import android.util.Log

import com.belnevex.voice.service.VoiceOverlayService

/** Background Magic append job. Inserts the text into the target field, optionally retries the send control after a successful commit, and posts every outcome back to the main thread. */
class InsertTextTask(val token: CancelToken, val target: MagicTargetSnapshot, val sendAfter: Boolean, val text: String, val service: VoiceOverlayService, val requestId: Long, val sessionKey: String) : Runnable {
    override fun run() {
        if (!token.isValid()) return
        val pkg = target.packageName
        val mainHandler = service.mainHandler
        // Blank text with sendAfter leaves nothing to insert, so only the send control is clicked
        // and the result posted.
        if (sendAfter && text.isBlank()) {
            if (token.isValid()) {
                val clicked = service.clickUniqueSendControl(pkg, target, token)
                mainHandler.post(SendClickTask(service, requestId, sessionKey, pkg, clicked))
            }
            return
        }

        var replaced = false
        val node = service.focusTracker.findNodeForTarget(target)
        // If no node matches the target, insertion is handed to RetryInsertTask on the main
        // thread.
        if (node == null) mainHandler.post(RetryInsertTask(service, requestId, sessionKey, text, sendAfter, pkg)) else try {
            if (!token.isValid()) return
            // Prefers the live field text and falls back to the snapshot's existingText when the
            // node reads blank.
            val existingText = NodeTextReader.getInputText(node).takeUnless { it.isBlank() } ?: target.existingText
            if (!token.isValid()) return
            // If the target cannot be refreshed from the node, the task returns here; the finally
            // block still runs.
            val updatedTarget = service.focusTracker.updateTarget(target, node) ?: return
            // This token is tied to this requestId and reports focus events through FocusCallback
            // mode 1 for the refreshed target.
            val replaceToken = CancelToken(SessionCheck(service.sessionGuard, requestId, 0), FocusCallback(updatedTarget, service, sessionKey, 1))
            val injectResult = service.textInjector.injectAppend(node, text, pkg, existingText, replaceToken)
            if (injectResult.success && sendAfter) {
                // Up to four send attempts follow, each after RETRY_DELAYS_MS[attempt], so that
                // array needs at least four entries. The token is checked before and after
                // sleeping. For example, a successful click on attempt 2 sets replaced and ends
                // the loop.
                var attempt = 0
                while (attempt < 4) {
                    val delay = TargetMatcher.RETRY_DELAYS_MS[attempt]
                    if (!replaceToken.isValid()) break
                    if (delay > 0L) SleepFunction.sleepFunction(delay)
                    if (!replaceToken.isValid()) break
                    if (replaceToken.isValid() && service.clickUniqueSendControl(pkg, target, replaceToken)) {
                        replaced = true
                        break
                    }
                    attempt++
                }
            }
            // The warning is logged only when the insert succeeded and a send was wanted but no
            // click landed.
            if (injectResult.success && sendAfter && !replaced) Log.w("VoiceOverlayService", "Magic say-send unavailable after bounded post-commit retries in $pkg")
            mainHandler.post(InsertResultTask(service, requestId, injectResult, sessionKey, text, pkg, sendAfter, replaced))
        } finally {
            node.recycle()
            mainHandler.post(DeferredServiceAction(service, requestId, 3))
        }
    }
}
