package app.focus

/**
 * A node checked against a MagicTargetSnapshot by TargetMatcher.matchesCandidate, including
 * whether it holds focus.
 */
data class MagicTargetCandidate(
    val packageName: String,
    val windowId: Int,
    val stableNodeId: String?,
    val viewId: String?,
    val nodeClassName: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val focusGeneration: Long,
    val focused: Boolean,
)
