/*
 * Finds the text input that currently has focus through the accessibility service, publishes its
 * package and text, and relocates a previously captured target node. publishFocusedField calls
 * findFocusedNode, which looks at the input-focused node, then its ancestors, then its
 * descendants, and finally runs a breadth-first search of the active window root; isTextInputNode
 * decides what counts as an input at every step. findNodeForTarget and updateTarget compare live
 * nodes with a MagicTargetSnapshot through snapshotNode and TargetMatcher. Both depend on the
 * per-package generation kept in seenTimes. Nodes returned by these searches are copies made with
 * obtain, which the caller must recycle.
 */
package app.focus

import tasks.ScanTask
import events.EventHistory
import com.belnevex.voice.service.VoiceOverlayService
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.accessibility.AccessibilityNodeInfo
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

class FocusedFieldTracker(
    val service: VoiceOverlayService,
    val callback: CaptureResultHandler,
) {
    /**
     * The latest published field, or null when no input was found. publishFocusedField writes it
     * together with the callback.
     */
    val focusState = MutableStateFlow<FocusedField?>(null)
    var lastScanAt = 0L
    var retryCount = 0
    var scanScheduled = false
    /**
     * A generation value for each package. findNodeForTarget rejects targets whose focusGeneration
     * differs from it, and snapshotNode stamps it into candidates, using 0 when the package is
     * absent.
     */
    val seenTimes = ConcurrentHashMap<String, Long>()
    val eventHistory = EventHistory(1)
    val handler = Handler(Looper.getMainLooper())
    val scanRunnable = ScanTask(this, 6)

    fun recordEvent(
        sessionId: String,
        target: MagicTargetSnapshot,
        kind: EventKind,
    ) {
        // Locks on eventHistory so that prune, add and trim run as one step when several callers
        // record at the same time.
        synchronized(eventHistory) {
            eventHistory.prune()
            eventHistory.events.add(
                ExpectedEvent(sessionId, target, kind, eventHistory.clock() + eventHistory.timeOffset)
            )
            // Keeps at most 32 entries. The 33rd add drops index 0, the oldest event.
            if (eventHistory.events.size > 32) {
                eventHistory.events.removeAt(0)
            }
        }
    }

    /**
     * Returns a copy the caller must recycle, or null. A match near the input-focused node wins
     * over the whole-window search below.
     */
    fun findFocusedNode(request: FocusRequest): AccessibilityNodeInfo? {
        val focused = service.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
        if (focused != null) {
            // The labeled run lets each branch exit with return@focusSearch, and whatever it
            // yields becomes match.
            val match: AccessibilityNodeInfo? = run focusSearch@{
                val currentPackage = focused.packageName?.toString().orEmpty()

                if (currentPackage == "com.google.android.gm") {
                    var limitedMatch: AccessibilityNodeInfo?
                    if (GmailNodeHelper.isSubjectField(focused) && focused.isFocused) {
                        limitedMatch = AccessibilityNodeInfo.obtain(focused)
                    } else {
                        limitedMatch = GmailNodeHelper.findFocusedDescendant(focused, request)

                        if (limitedMatch == null) {
                            // Walk up from the focused node looking for Gmail's compose WebView or body.
                            var current: AccessibilityNodeInfo? = focused
                            // Climbs the ancestors, recycling each one after passing it, but never
                            // focused itself, which the code below still needs.
                            while (current != null) {
                                // If the request goes inactive, the climb stops and limitedMatch
                                // stays null, so the generic checks below still run.
                                if (!request.isActive()) {
                                    if (current !== focused) current.recycle()
                                    break
                                }
                                if (GmailNodeHelper.isWebViewInGmail(current) || GmailNodeHelper.isComposeBody(
                                        current
                                    )
                                ) {
                                    limitedMatch = GmailNodeHelper.findFocusedDescendant(
                                        current,
                                        request
                                    )
                                    if (limitedMatch != null) {
                                        current.recycle()
                                        break
                                    }
                                }
                                // The parent is read before current is recycled, because a
                                // recycled node can no longer be queried.
                                val nextParent = current.parent
                                if (current !== focused) current.recycle()
                                current = nextParent
                            }
                        }
                    }
                    if (limitedMatch != null) {
                        return@focusSearch limitedMatch
                    }
                }

                // The focused node itself qualifies, so a copy is returned and focused can still
                // be released below.
                if (isTextInputNode(focused)) {
                    return@focusSearch AccessibilityNodeInfo.obtain(focused)
                }

                // The first input ancestor wins. For example, focus on a child of an editable
                // container returns a copy of the container.
                var parent = focused.parent
                while (parent != null) {
                    if (!request.isActive()) {
                        parent.recycle()
                        return@focusSearch null
                    }
                    if (isTextInputNode(parent)) {
                        val result = AccessibilityNodeInfo.obtain(parent)
                        parent.recycle()
                        return@focusSearch result
                    }
                    val next = parent.parent
                    parent.recycle()
                    parent = next
                }

                // When no input ancestor exists, the body search is retried inside focused's
                // subtree for this package.
                if (focused.packageName?.toString().orEmpty() == "com.google.android.gm") {
                    GmailNodeHelper.findFocusedDescendant(focused, request)?.let { return@focusSearch it }
                }
                // A null windowPackage makes the descendant search use each node's own package.
                findAnyFocusedInputDescendant(focused, request, null)
            }
            // Every branch above returns a new copy, so focused is released here unless the very
            // same reference came back.
            if (match !== focused) {
                focused.recycle()
            }
            if (match != null) {
                return match
            }
        }

        // Nothing usable around the focused node: search the whole active window.
        val rootNode = service.rootInActiveWindow ?: return null
        // The window's package is passed on as windowPackage, so the subject-field rule applies
        // even to nodes that report no package.
        val rootPackage = rootNode.packageName?.toString().orEmpty()
        val gmailField = if (rootPackage == "com.google.android.gm") {
            GmailNodeHelper.findFocusedField(rootNode, request)
        } else {
            null
        }
        val result = gmailField ?: findAnyFocusedInputDescendant(rootNode, request, rootPackage)
        // The root is released, which leaves result untouched because result is its own copy.
        rootNode.recycle()
        return result
    }

    /**
     * Returns a copy of the first node, in breadth-first order, that matches target and is a text
     * input. Returns null when the target is stale, the window belongs to another package, or the
     * budget runs out.
     */
    fun findNodeForTarget(target: MagicTargetSnapshot): AccessibilityNodeInfo? {
        val packageName = target.packageName
        // A stale target is rejected before the tree is read. For example, a focusGeneration of 3
        // against a current value of 4 returns null. So does a nonzero generation for a package
        // not yet in seenTimes.
        if ((seenTimes[packageName] ?: 0L) != target.focusGeneration) {
            return null
        }

        val rootNode = service.rootInActiveWindow ?: return null
        if (rootNode.packageName?.toString() != packageName) {
            rootNode.recycle()
            return null
        }

        val queue = ArrayDeque<AccessibilityNodeInfo>()
        queue.add(rootNode)
        // The search stops after 250 ms of uptime or 600 dequeued nodes, whichever comes first.
        val deadline = SystemClock.uptimeMillis() + 250L
        var visited = 0
        while (!queue.isEmpty()) {
            val candidate = queue.removeFirst()
            // When the 601st node is dequeued, the search gives up with null instead of a partial
            // answer, after releasing every queued node and the root.
            if (++visited > 600 || SystemClock.uptimeMillis() > deadline) {
                // The root is recycled separately just below, so it is skipped here to avoid
                // releasing it twice.
                if (candidate !== rootNode) {
                    candidate.recycle()
                }
                while (queue.isNotEmpty()) queue.removeFirst().recycle()
                rootNode.recycle()
                return null
            }
            val candidateSnapshot = snapshotNode(candidate, packageName)
            if (TargetMatcher.matchesCandidate(target, candidateSnapshot) && isTextInputNode(
                    candidate
                )
            ) {
                // The copy is taken before the candidate and the rest of the queue are released.
                val result = AccessibilityNodeInfo.obtain(candidate)
                if (candidate !== rootNode) {
                    candidate.recycle()
                }
                while (queue.isNotEmpty()) queue.removeFirst().recycle()
                rootNode.recycle()
                return result
            }
            for (i in 0 until candidate.childCount) {
                // Children go to the tail, so shallower nodes are checked before deeper ones.
                candidate.getChild(i)?.let(queue::addLast)
            }
            if (candidate !== rootNode) {
                candidate.recycle()
            }
        }
        rootNode.recycle()
        return null
    }

    /**
     * Returns null when refreshed no longer matches. Otherwise it returns target with the node id,
     * view id, class and bounds replaced from refreshed. refreshed stays owned by the caller.
     */
    fun updateTarget(
        target: MagicTargetSnapshot,
        refreshed: AccessibilityNodeInfo,
    ): MagicTargetSnapshot? {
        val candidate = snapshotNode(refreshed, target.packageName)
        if (!TargetMatcher.matchesCandidate(target, candidate)) {
            return null
        }
        return target.copyWithNode(
            candidate.stableNodeId,
            candidate.viewId,
            candidate.nodeClassName,
            candidate.left,
            candidate.top,
            candidate.right,
            candidate.bottom,
        )
    }

    /**
     * Runs a breadth-first search from start. The first focused or accessibility-focused input is
     * returned at once; otherwise the result is the first input found in breadth-first order, or
     * null. windowPackage, when given, replaces each node's package in the subject-field test.
     */
    private fun findAnyFocusedInputDescendant(
        start: AccessibilityNodeInfo,
        request: FocusRequest,
        windowPackage: String?,
    ): AccessibilityNodeInfo? {
        val queue = ArrayDeque<AccessibilityNodeInfo>()
        queue += start
        var fallback: AccessibilityNodeInfo? = null

        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            // On cancellation the queue is drained and whatever fallback holds so far is returned,
            // which may be non-null.
            if (!request.isActive()) {
                if (node !== start) {
                    node.recycle()
                }
                while (queue.isNotEmpty()) queue.removeFirst().recycle()
                break
            }
            if (isTextInputNode(node)) {
                val packageName = windowPackage ?: node.packageName?.toString().orEmpty()
                // Gmail's subject field only counts while it actually has focus; its subtree is skipped.
                if (packageName == "com.google.android.gm" && GmailNodeHelper.isSubjectField(node) && !node.isFocused) {
                    if (node !== start) {
                        node.recycle()
                    }
                    continue
                }
                val isFocused = node.isFocused || node.isAccessibilityFocused
                // The first unfocused input becomes the fallback, and later unfocused ones are
                // ignored. A focused input replaces the fallback, recycling the old copy, and ends
                // the search.
                if (isFocused || fallback == null) {
                    fallback?.recycle()
                    fallback = AccessibilityNodeInfo.obtain(node)
                    if (isFocused) {
                        while (queue.isNotEmpty()) queue.removeFirst().recycle()
                        if (node !== start) {
                            node.recycle()
                        }
                        return fallback
                    }
                }
            }
            // Children are queued for inputs too, so a focused input nested inside an unfocused
            // one is still reached.
            for (i in 0 until node.childCount) {
                node.getChild(i)?.let(queue::add)
            }
            // start belongs to the caller and is never recycled here.
            if (node !== start) {
                node.recycle()
            }
        }
        return fallback
    }

    /**
     * Always updates both focusState and the callback, passing null when no input is found.
     */
    fun publishFocusedField() {
        val node = findFocusedNode(FocusRequest(150, 50L))
        if (node == null) {
            focusState.value = null
            callback(null)
            return
        }
        val snapshot = FocusedField(
            packageName = node.packageName?.toString().orEmpty(),
            existingText = NodeTextReader.getInputText(node),
        )
        // Recycled only after packageName and the text have been read from the live node.
        node.recycle()
        focusState.value = snapshot
        callback(snapshot)
    }

    /**
     * The packageName argument only selects the generation. The candidate's own packageName comes
     * from the node.
     */
    fun snapshotNode(
        node: AccessibilityNodeInfo,
        packageName: String,
    ): MagicTargetCandidate {
        val rect = Rect().also(node::getBoundsInScreen)
        // The stable id exists only from API 33 (TIRAMISU). A blank id there becomes null, and so
        // does the id on older releases.
        return MagicTargetCandidate(
            packageName = node.packageName?.toString().orEmpty(),
            windowId = node.windowId,
            stableNodeId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) node.uniqueId?.takeIf(
                String::isNotBlank
            ) else null,
            viewId = node.viewIdResourceName,
            nodeClassName = node.className?.toString().orEmpty(),
            left = rect.left,
            top = rect.top,
            right = rect.right,
            bottom = rect.bottom,
            focusGeneration = seenTimes[packageName] ?: 0L,
            focused = node.isFocused || node.isAccessibilityFocused,
        )
    }

    companion object {
        /**
         * A node whose class contains "WebView" counts as an input only in these packages.
         */
        val WEB_PACKAGES = setOf(
            "com.android.chrome",
            "org.chromium.chrome",
            "com.google.android.googlequicksearchbox",
            "com.google.android.apps.bard"
        )

        val RETRY_DELAYS_MS = longArrayOf(120L, 350L, 900L, 1_600L, 2_500L)

        /**
         * The checks run in order, and the first decisive one returns.
         */
        fun isTextInputNode(info: AccessibilityNodeInfo): Boolean {
            // An invisible node never counts, even when it is editable.
            if (!info.isVisibleToUser) return false

            if (info.isEditable) return true

            val className = info.className?.toString() ?: ""
            val pkg = info.packageName?.toString().orEmpty()
            val isFocused = info.isFocused || info.isAccessibilityFocused

            // In this package a body counts even without focus, while the subject field and
            // WebView need focus. These checks run before the focusable test.
            if (pkg == "com.google.android.gm") {
                if (GmailNodeHelper.isComposeBody(info) || (GmailNodeHelper.isSubjectField(info) && isFocused) ||
                    (GmailNodeHelper.isWebViewInGmail(info) && isFocused)
                ) {
                    return true
                }
            }

            if (!isFocused && !info.isFocusable) return false

            // A null or empty action list cannot offer text entry.
            val actions = info.actionList ?: return false
            if (actions.isEmpty()) return false

            val hasTextAction = actions.any {
                it.id == AccessibilityNodeInfo.ACTION_SET_TEXT ||
                    it.id == AccessibilityNodeInfo.ACTION_PASTE
            }
            if (!hasTextAction) return false

            // For example, a focusable node whose class is android.widget.EditText and that offers
            // ACTION_PASTE returns true even when it is not editable. Any other class name without
            // "EditText" or "WebView" returns false.
            return if (className.contains("EditText", ignoreCase = true)) {
                true
            } else if (className.contains("WebView", ignoreCase = true)) {
                pkg in WEB_PACKAGES
            } else {
                false
            }
        }
    }
}
