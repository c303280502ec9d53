package lanrevan

import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.roundToIntRect

/** A vertically scrollable node, with its bounds in the window. */
class ScrollNode(val node: SemanticsNode, val depth: Int, val bounds: IntRect, val coordinates: LayoutCoordinates)

/** Collects the nodes that can scroll down by an offset and have room on screen. */
class CollectNodes(private val nodes: MutableVector<ScrollNode>) : (SemanticsNode, Int) -> Unit {
    override fun invoke(node: SemanticsNode, depth: Int) {
        val range = node.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) ?: return
        if (SemanticsActions.ScrollByOffset !in node.config || range.maxValue() <= 0f) return
        val bounds = node.boundsInWindow.roundToIntRect()
        if (!bounds.isEmpty) nodes.add(ScrollNode(node, depth, bounds, node.layoutInfo.coordinates))
    }
}

/** Tie-breakers after depth. */
object SortKeys {
    val top: (ScrollNode) -> Int = { it.bounds.top }
    val left: (ScrollNode) -> Int = { it.bounds.left }
}
