package layout

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates

object LayoutLookup {
    /** The root layout that [coordinates] belong to. */
    fun getLayoutNode(coordinates: LayoutCoordinates): Root = Root(coordinates.findRootCoordinates())

    class Root(private val root: LayoutCoordinates) {
        /** The child's bounds in this root's coordinates, clipped by its parents when [clip] is set. */
        fun boundsInRoot(child: LayoutCoordinates, clip: Boolean): Rect = root.localBoundingBoxOf(child, clip)
    }
}
