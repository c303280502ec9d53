package app.focus

import java.lang.ref.WeakReference

/**
 * Compares a saved target with a candidate node and merges a node identity into a target. Both
 * operations reject a package or window mismatch first.
 */
object TargetMatcher {
    /** The target's stable node id decides when it has one; otherwise, if fallback is allowed,
     *  a focused candidate matches by view id and class, or when both classes are WebViews. */
    fun matchesCandidate(target: MagicTargetSnapshot, candidate: MagicTargetCandidate): Boolean {
        if (target.packageName != candidate.packageName) return false
        if (target.windowId != candidate.windowId) return false
        // A candidate from another focus generation never matches, even if its stable id is the
        // same.
        if (target.focusGeneration != candidate.focusGeneration) return false
        val t = target.stableNodeId
        // When the target has a stable id, the fallback flag and focus are ignored, and a null
        // candidate id fails.
        if (t != null) return t == candidate.stableNodeId
        if (!target.allowGeometryFallback) return false
        val sameClass = target.nodeClassName == candidate.nodeClassName
        // For example, a target with viewId "send" and a class equal to the candidate's matches
        // only a focused candidate whose viewId is also "send". A blank viewId goes on to the
        // WebView rule.
        if (!target.viewId.isNullOrBlank()) {
            return target.viewId == candidate.viewId && sameClass && candidate.focused
        }
        return target.nodeClassName.contains("WebView", ignoreCase = true) &&
            candidate.nodeClassName.contains("WebView", ignoreCase = true) &&
            candidate.focused
    }

    fun applyIdentity(target: MagicTargetSnapshot, identity: MagicActionNodeIdentity?): MagicTargetSnapshot? {
        // A null identity returns the target unchanged, and a package or window mismatch returns
        // null.
        if (identity == null) return target
        if (target.packageName != identity.packageName || target.windowId != identity.windowId) return null
        return target.copyWithNode(
            stableNodeId = identity.stableNodeId,
            viewId = identity.viewId,
            nodeClassName = identity.nodeClassName,
            left = identity.left,
            top = identity.top,
            right = identity.right,
            bottom = identity.bottom,
        )
    }

    /**
     * Four delays in milliseconds, the first being an immediate try.
     */
    val RETRY_DELAYS_MS: LongArray = longArrayOf(0L, 75L, 125L, 200L)

    @Volatile var cachedRef: WeakReference<Any>? = null

}
