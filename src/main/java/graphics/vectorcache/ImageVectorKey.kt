/*
 * Keys a cache entry by an image vector together with integer configuration flags.
 */
package graphics.vectorcache

import androidx.compose.ui.graphics.vector.ImageVector

data class ImageVectorKey(
    val imageVector: ImageVector,
    val configFlags: Int
) {
    override fun toString(): String =
        "ImageVectorEntry(imageVector=$imageVector, configFlags=$configFlags)"
}
