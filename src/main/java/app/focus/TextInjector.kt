/*
 * Writes text into another app's field through accessibility actions. The three inject methods
 * differ only in how they build the value and the method label. All of them go through setText,
 * which checks the cancel token, reports the node's identity, focuses the node, and then either
 * sets the text directly when ACTION_SET_TEXT is offered or copies the value to the clipboard,
 * selects the whole field and pastes. After a success the cursor moves to the end of the value.
 * placeCursorInFocus works separately on whatever node currently holds input focus.
 */
package app.focus

import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Types into another app's field through its accessibility node: the field's text is set (or
 * pasted where the field only takes a paste), then the cursor goes to its end.
 */
class TextInjector(private val service: AccessibilityService, private val context: Context) {
    /** Adds [text] after the field's [existingText]. */
    fun injectAppend(node: AccessibilityNodeInfo, text: String, pkg: String, existingText: String, token: CancelToken): InjectResult {
        // Whitespace at the join becomes one space, so "Hello " plus " world" gives "Hello world";
        // blank existing text is replaced outright.
        val merged = if (existingText.isBlank()) text else "${existingText.trimEnd()} ${text.trimStart()}"
        return setText(node, merged, pkg, "append", token)
    }

    fun injectReplace(node: AccessibilityNodeInfo, text: String, pkg: String, token: CancelToken): InjectResult =
        setText(node, text, pkg, "replace", token)

    fun injectSetText(node: AccessibilityNodeInfo, text: String, pkg: String, method: String, token: CancelToken): InjectResult =
        setText(node, text, pkg, method, token)

    /** Puts the cursor at [offset] in the focused field (in Gmail, its compose body). */
    fun placeCursorInFocus(offset: Int, mode: InjectionMode): Boolean {
        // With no input-focused node there is nothing to place a cursor in.
        val focused = service.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) ?: return false
        // In Gmail mode a focused descendant is searched for, bounded to 600 node checks and 250
        // ms. When none is found, or in any other mode, a copy of the focused node made by obtain
        // is used, so focused can be recycled right away.
        val field = (if (mode == InjectionMode.GMAIL) GmailNodeHelper.findFocusedDescendant(focused, FocusRequest(600, 250L)) else null)
            ?: AccessibilityNodeInfo.obtain(focused)
        focused.recycle()
        // field is recycled in finally even if select throws.
        try {
            return select(field, offset)
        } finally {
            field.recycle()
        }
    }

    private fun setText(node: AccessibilityNodeInfo, value: String, pkg: String, method: String, token: CancelToken): InjectResult {
        if (!token.isValid()) return InjectResult(false, "cancelled", pkg)
        // The node is reported before the focus action below, so the listener knows it before any
        // event that action raises.
        token.callback(EventKind.FOCUS, identityOf(node, pkg))
        if (!node.isFocused) node.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
        // Checked again after focusing, so a session that ended in between writes no text.
        if (!token.isValid()) return InjectResult(false, "cancelled", pkg)
        val canSet = node.actionList.any { it.id == AccessibilityNodeInfo.ACTION_SET_TEXT }
        val done = if (canSet) {
            node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, Bundle().apply {
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, value)
            })
        } else {
            // The paste path replaces the clipboard contents with the value.
            context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Dictation", value))
            // Selecting from 0 to the current length makes the paste replace the whole field, and
            // && skips the paste if the selection fails.
            select(node, 0, node.text?.length ?: 0) && node.performAction(AccessibilityNodeInfo.ACTION_PASTE)
        }
        // For "Hello world" the cursor goes to 11; whether this succeeds does not change done.
        if (done) select(node, value.length)
        // The caller's method label is reported only when ACTION_SET_TEXT was used, and "paste"
        // otherwise.
        return InjectResult(done, if (canSet) method else "paste", pkg, value)
    }

    /**
     * end defaults to start, which gives a collapsed cursor instead of a range.
     */
    private fun select(node: AccessibilityNodeInfo, start: Int, end: Int = start): Boolean =
        node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, Bundle().apply {
            putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, start)
            putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, end)
        })

    private fun identityOf(node: AccessibilityNodeInfo, pkg: String): MagicActionNodeIdentity {
        // getBoundsInScreen fills the new Rect in place.
        val bounds = Rect().also(node::getBoundsInScreen)
        // uniqueId is read only on API 33 (TIRAMISU) and later, and a blank one is stored as null.
        return MagicActionNodeIdentity(
            packageName = pkg,
            windowId = node.windowId,
            stableNodeId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) node.uniqueId?.takeIf(String::isNotBlank) else null,
            viewId = node.viewIdResourceName,
            nodeClassName = node.className?.toString().orEmpty(),
            left = bounds.left,
            top = bounds.top,
            right = bounds.right,
            bottom = bounds.bottom,
        )
    }
}
