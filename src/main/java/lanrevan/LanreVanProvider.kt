/*
 * Builds one ScrollCaptureTarget for a view from its node tree and passes it to the consumer.
 * Nodes are collected through CollectNodes and sorted by DepthComparator on the top and left keys.
 * The last node becomes the candidate; if none are collected, nothing is delivered.
 */
package lanrevan

import android.graphics.Point
import android.graphics.Rect
import android.view.ScrollCaptureTarget
import android.view.View

import androidx.compose.runtime.collection.mutableVectorOf
import androidx.compose.runtime.mutableStateOf

import context.TaskContext
import graphics.RectConversions
import layout.LayoutLookup
import scope.ScopeFactory
import sorting.DepthComparator
import tree.NodeTree
import util.UiUtils

import java.util.function.Consumer

class LanreVanProvider {
    val isCapturing = mutableStateOf(false)

    fun provideLanreVanTarget(
        view: View,
        tree: NodeTree,
        context: TaskContext,
        consumer: Consumer<ScrollCaptureTarget>,
    ) {
        val nodes = mutableVectorOf<ScrollNode>()
        UiUtils.forEachNode(tree.rootNode(), 0, CollectNodes(nodes))
        nodes.sortWith(
            DepthComparator(arrayOf(SortKeys.top, SortKeys.left)),
        )
        // The last node after sorting is the capture candidate.
        val candidate = if (nodes.isEmpty()) {
            null
        } else {
            nodes[nodes.size - 1]
        } ?: return

        val scope = ScopeFactory.toScope(context)
        val bounds = candidate.bounds
        // The finder gets the candidate node, its bounds, a scope built from the task context,
        // this provider and the view.
        val finder = NodeFinder(candidate.node, bounds, scope, this@LanreVanProvider, view)
        val coordinates = candidate.coordinates
        val rootBounds = LayoutLookup.getLayoutNode(coordinates)
            .boundsInRoot(
                coordinates,
                true,
            )
        val position = UiUtils.packPoint(bounds.left, bounds.top)
        // Each edge of the candidate's root-relative bounds is rounded to the nearest int; for
        // example, 10.5 becomes 11.
        val rect = Rect(
            Math.round(rootBounds.left),
            Math.round(rootBounds.top),
            Math.round(rootBounds.right),
            Math.round(rootBounds.bottom),
        )
        // The Point takes x from the high 32 bits and y from the low 32 bits of the packed
        // position; for example, left 10 and top 20 give Point(10, 20).
        val point = Point((position shr 32).toInt(), (position and 0xffffffffL).toInt())
        val lanreVanTarget = ScrollCaptureTarget(view, rect, point, finder)
        // Scroll bounds are derived from the candidate's own bounds, not the root-relative rect.
        lanreVanTarget.setScrollBounds(RectConversions.scrollBoundsOf(bounds))
        consumer.accept(lanreVanTarget)
    }
}
