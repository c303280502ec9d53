package util

import androidx.compose.ui.semantics.SemanticsNode

object UiUtils {
    /** Visits [node] and its descendants, each with its depth below [node] added to [depth]. */
    fun forEachNode(node: SemanticsNode, depth: Int, visitor: (SemanticsNode, Int) -> Unit) {
        visitor(node, depth)
        node.children.forEach { forEachNode(it, depth + 1, visitor) }
    }

    /** x in the high 32 bits, y in the low 32 bits. */
    fun packPoint(x: Int, y: Int): Long = (x.toLong() shl 32) or (y.toLong() and 0xffffffffL)
}
