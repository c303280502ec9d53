/*
 * Recognizes compose bodies, subject fields and WebViews in the com.google.android.gm package by
 * view id, text, hint and class name, and searches accessibility trees for them.
 * findFocusedDescendant and findFocusedField walk a subtree breadth-first, returning the first
 * focused visible body at once, or else the first visible body seen. collectEditableNodes gathers
 * visible WebViews and bodies within a node and time budget, with duplicates removed through the
 * key built by addUniqueNode. Nodes returned or listed are obtained copies for the caller to
 * recycle.
 */
package app.focus

import android.graphics.Rect
import android.os.SystemClock
import android.view.accessibility.AccessibilityNodeInfo
import java.util.ArrayDeque
import java.util.LinkedHashSet

object GmailNodeHelper {

    /**
     * Any one of the three tests is enough. Visibility and focus are not checked here, so callers
     * add them.
     */
    fun isComposeBody(info: AccessibilityNodeInfo): Boolean {
        val viewId = info.viewIdResourceName ?: ""
        val text = info.text?.toString() ?: ""
        return viewId.endsWith(":id/editor") ||
            viewId == "editor" ||
            text.equals("Compose email", ignoreCase = true)
    }

    /**
     * A matching view-id suffix is enough on its own. Otherwise both text and hint must equal
     * "Subject", so text "Subject" with another hint fails.
     */
    fun isSubjectField(info: AccessibilityNodeInfo): Boolean {
        val viewId = info.viewIdResourceName ?: ""
        val text = info.text?.toString() ?: ""
        val hint = info.hintText?.toString() ?: ""
        return viewId.endsWith(":id/subject") ||
            (text.equals("Subject", ignoreCase = true) && hint.equals("Subject", ignoreCase = true))
    }

    /**
     * If start is itself a body, a copy is returned without checking visibility or focus.
     * Otherwise the search runs breadth-first, and cancellation returns the fallback found so far.
     */
    fun findFocusedDescendant(start: AccessibilityNodeInfo, request: FocusRequest): AccessibilityNodeInfo? {
        if (isComposeBody(start)) return AccessibilityNodeInfo.obtain(start)

        val queue = ArrayDeque<AccessibilityNodeInfo>()
        queue += start
        var focusedNode: AccessibilityNodeInfo? = null
        var fallback: AccessibilityNodeInfo? = null

        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            if (!request.isActive()) {
                if (node !== start) node.recycle()
                while (queue.isNotEmpty()) queue.removeFirst().recycle()
                break
            }
            val isBody = isComposeBody(node) && node.isVisibleToUser
            if (isBody) {
                if (node.isFocused || node.isAccessibilityFocused) {
                    focusedNode = AccessibilityNodeInfo.obtain(node)
                    while (queue.isNotEmpty()) queue.removeFirst().recycle()
                    if (node !== start) node.recycle()
                    return focusedNode
                } else if (fallback == null) {
                    fallback = AccessibilityNodeInfo.obtain(node)
                }
            }
            for (i in 0 until node.childCount) {
                val child = node.getChild(i)
                if (child != null) queue.add(child)
            }
            // start belongs to the caller and is never recycled here.
            if (node !== start) node.recycle()
        }
        return fallback
    }

    /**
     * Works like findFocusedDescendant, except that it queues a copy of root and has no shortcut
     * when root itself is a body.
     */
    fun findFocusedField(root: AccessibilityNodeInfo, request: FocusRequest): AccessibilityNodeInfo? {
        val queue = ArrayDeque<AccessibilityNodeInfo>()
        queue += AccessibilityNodeInfo.obtain(root)
        var fallback: AccessibilityNodeInfo? = null

        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            if (!request.isActive()) {
                node.recycle()
                while (queue.isNotEmpty()) queue.removeFirst().recycle()
                break
            }
            if (isComposeBody(node) && node.isVisibleToUser) {
                if (node.isFocused || node.isAccessibilityFocused) {
                    val focusedNode = AccessibilityNodeInfo.obtain(node)
                    while (queue.isNotEmpty()) queue.removeFirst().recycle()
                    if (node !== root) node.recycle()
                    return focusedNode
                }
                if (fallback == null) fallback = AccessibilityNodeInfo.obtain(node)
            }
            for (i in 0 until node.childCount) {
                val child = node.getChild(i)
                if (child != null) queue += child
            }
            if (node !== root) node.recycle()
        }
        return fallback
    }

    /**
     * The check is purely by class and package; visibility is not tested.
     */
    fun isWebViewInGmail(node: AccessibilityNodeInfo): Boolean {
        val className = node.className?.toString() ?: ""
        if (!className.contains("WebView", ignoreCase = true)) return false
        val pkg = node.packageName?.toString() ?: ""
        return pkg == "com.google.android.gm"
    }

    // Adds a copy of the node unless a node with the same id, class and bounds was already added.
    fun addUniqueNode(
        seen: LinkedHashSet<String>,
        node: AccessibilityNodeInfo,
        list: ArrayList<AccessibilityNodeInfo>,
    ) {
        val bounds = Rect().also(node::getBoundsInScreen)
        // The key uses Rect's string form. Two nodes with equal view id, class and bounds count as
        // one, and the first one added is the one kept.
        val key = "${node.viewIdResourceName}|${node.className}|$bounds"
        if (seen.add(key)) list.add(AccessibilityNodeInfo.obtain(node))
    }

    /**
     * Returns a non-empty list ordered as others, then bodies, then WebViews. The BFS stops after
     * 600 nodes or 250 ms, keeping whatever was collected.
     */
    fun collectEditableNodes(root: AccessibilityNodeInfo): List<AccessibilityNodeInfo> {
        val deadline = SystemClock.uptimeMillis() + 250L
        val webViews = ArrayList<AccessibilityNodeInfo>()
        val bodies = ArrayList<AccessibilityNodeInfo>()
        val others = ArrayList<AccessibilityNodeInfo>()
        val seen = LinkedHashSet<String>()

        // These seeded entries share the seen set with the BFS below, so the scan never adds them
        // a second time.
        if (isWebViewInGmail(root)) {
            addUniqueNode(seen, root, webViews)
            findFocusedDescendant(root, FocusRequest(600, 250L))?.let { focused ->
                addUniqueNode(seen, focused, bodies)
                // addUniqueNode keeps its own copy.
                focused.recycle()
            }
        } else if (isComposeBody(root)) {
            addUniqueNode(seen, root, bodies)
        } else {
            findFocusedDescendant(root, FocusRequest(600, 250L))?.let { focused ->
                addUniqueNode(seen, focused, bodies)
                // addUniqueNode keeps its own copy.
                focused.recycle()
            }
        }

        val queue = ArrayDeque<AccessibilityNodeInfo>()
        queue.add(root)
        var visited = 0
        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            if (++visited > 600 || SystemClock.uptimeMillis() > deadline) {
                if (node !== root) node.recycle()
                while (queue.isNotEmpty()) queue.removeFirst().recycle()
                break
            }
            // The WebView test runs first. A node matching both tests therefore stays only in
            // webViews, because the same key is rejected for bodies.
            if (isWebViewInGmail(node) && node.isVisibleToUser) {
                addUniqueNode(seen, node, webViews)
            }

            if (isComposeBody(node) && node.isVisibleToUser) {
                addUniqueNode(seen, node, bodies)
            }

            for (i in 0 until node.childCount) {
                val child = node.getChild(i)
                if (child != null) queue.add(child)
            }

            if (node !== root) node.recycle()
        }

        // If nothing was found, a copy of root goes into others, so the result is never empty.
        if (webViews.isEmpty() && bodies.isEmpty() && others.isEmpty()) {
            addUniqueNode(seen, root, others)
        }

        // A seeded focused body comes before any other body in the result.
        return others + bodies + webViews
    }
}
