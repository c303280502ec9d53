package style

import graphics.BrushType
import graphics.PackedColor

/** What a text span is painted with. */
interface ForegroundStyle {
    fun color(): Long
    fun brush(): BrushType?
    fun alpha(): Float
}

/** A solid colour (packed as Compose's Color); its alpha is the colour's own. */
data class SolidForeground(val value: Long) : ForegroundStyle {
    override fun color(): Long = value
    override fun brush(): BrushType? = null
    override fun alpha(): Float = PackedColor.alpha(value)
}

/** A brush, such as a gradient, with the alpha it is painted at; no colour. */
data class BrushForeground(val value: BrushType, val opacity: Float) : ForegroundStyle {
    override fun color(): Long = PackedColor.UNSPECIFIED
    override fun brush(): BrushType = value
    override fun alpha(): Float = opacity
}

/** No foreground given: unspecified colour, no brush, no alpha. */
class EmptyForeground private constructor() : ForegroundStyle {
    override fun color(): Long = PackedColor.UNSPECIFIED
    override fun brush(): BrushType? = null
    override fun alpha(): Float = Float.NaN

    companion object {
        @JvmField val INSTANCE = EmptyForeground()
    }
}
