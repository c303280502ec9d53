package style

/** Vertical shift of the baseline, as a multiple of the font's ascent. */
data class BaselineShiftType(val value: Float)

/** Horizontal scale and skew applied to glyphs. */
data class GeometricTransformType(val scaleX: Float, val skewX: Float)

/** Underline (1) and line-through (2) flags. */
data class TextDecorationType(val mask: Int)
