/*
 * Token checks come before the lookup and before injection. A missing node posts
 * DeferredServiceAction kind 1. Past the lookup, the finally block recycles the node and posts
 * kind 2 on every path.
 */
package app.focus

import com.belnevex.voice.service.VoiceOverlayService

/** Background set-text replacement job. Replaces the text of the target field and posts the outcome back to the main thread. */
class SetTextTask(val token: CancelToken, val service: VoiceOverlayService, val target: MagicTargetSnapshot, val requestId: Long, val text: String, val sessionKey: String) : Runnable {
    override fun run() {
        if (!token.isValid()) return
        val mainHandler = service.mainHandler
        val node = service.focusTracker.findNodeForTarget(target)
        val pkg = target.packageName
        if (node == null) {
            mainHandler.post(DeferredServiceAction(service, requestId, 1))
            return
        }

        try {
            if (!token.isValid()) return
            // If the target cannot be refreshed from the node, the task returns; finally still
            // runs.
            val updatedTarget = service.focusTracker.updateTarget(target, node) ?: return
            // Focus events during injection go through FocusCallback mode 0 for the refreshed
            // target.
            val focusCallback = FocusCallback(updatedTarget, service, sessionKey, 0)
            val focusToken = CancelToken(SessionCheck(service.sessionGuard, requestId, 0), focusCallback)
            // The com.google.android.gm package and any package in sendCapablePackages use
            // injectReplace. Every other package uses injectSetText with the "set_text" label.
            val result = if (pkg == "com.google.android.gm" || VoiceOverlayService.sendCapablePackages.contains(pkg)) service.textInjector.injectReplace(node, text, pkg, focusToken) else service.textInjector.injectSetText(node, text, pkg, "set_text", focusToken)
            mainHandler.post(ReplaceResultTask(service, requestId, result, pkg))
        } finally {
            node.recycle()
            mainHandler.post(DeferredServiceAction(service, requestId, 2))
        }
    }
}
