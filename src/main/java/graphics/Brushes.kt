package graphics

/** A paint source other than a solid colour, such as a gradient. */
abstract class BrushType

/** A drop shadow: packed colour, offset and blur radius in pixels. */
data class ShadowType(val color: Long, val offsetX: Float, val offsetY: Float, val blurRadius: Float)
