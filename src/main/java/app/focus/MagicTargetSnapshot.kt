package app.focus

/**
 * Describes a target field: its package, window, node identity, bounds, existing text and focus
 * generation. It also records whether matching may fall back when it has no stable node id.
 */
data class MagicTargetSnapshot(
    val packageName: String,
    val windowId: Int,
    val stableNodeId: String?,
    val viewId: String?,
    val nodeClassName: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val existingText: String,
    val focusGeneration: Long,
    val allowGeometryFallback: Boolean,
) {
    /**
     * Replaces only the node identity and bounds; package, window, text, generation and fallback
     * flag are kept.
     */
    fun copyWithNode(
        stableNodeId: String?,
        viewId: String?,
        nodeClassName: String,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ): MagicTargetSnapshot = copy(
        stableNodeId = stableNodeId,
        viewId = viewId,
        nodeClassName = nodeClassName,
        left = left,
        top = top,
        right = right,
        bottom = bottom,
    )
}
