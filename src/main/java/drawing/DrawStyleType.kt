package drawing

/** Fill, or a stroke of the given width. */
data class DrawStyleType(val strokeWidth: Float)
