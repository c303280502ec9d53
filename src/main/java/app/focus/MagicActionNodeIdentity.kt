package app.focus

/**
 * Node identity that TargetMatcher.applyIdentity copies onto a snapshot from the same package and
 * window.
 */
data class MagicActionNodeIdentity(
    val packageName: String,
    val windowId: Int,
    val stableNodeId: String?,
    val viewId: String?,
    val nodeClassName: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
