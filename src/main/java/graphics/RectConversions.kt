/*
 * Converts a Compose integer rectangle to an Android Rect for scroll capture.
 */
package graphics

import androidx.compose.ui.graphics.toAndroidRect
import androidx.compose.ui.unit.IntRect

object RectConversions {
    fun scrollBoundsOf(bounds: IntRect): android.graphics.Rect = bounds.toAndroidRect()
}
