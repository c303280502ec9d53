/*
 * Turns a packed color into a Vector4 by converting it to the working color space and splitting it
 * into channels, with one shared single-argument INSTANCE.
 */
package app.geometry

import animation.Vector4
import colorspace.ColorSpaceSet
import graphics.PackedColor
import kotlin.jvm.internal.Lambda

/** Converts a packed color value into a four-component vector. */
class ToRectLambda(arity: Int) : Lambda<Any>(arity), Function1<Any?, Any> {
    override fun invoke(snap: Any?): Any {
        // Throws ClassCastException when snap is not a PackedColor.
        val converted = PackedColor.convert((snap as PackedColor).value, ColorSpaceSet.WORKING)
        val red = PackedColor.red(converted)
        val green = PackedColor.green(converted)
        val blue = PackedColor.blue(converted)
        val alpha = PackedColor.alpha(converted)
        // Alpha is stored first, ahead of red, green and blue.
        return Vector4(alpha, red, green, blue)
    }

    companion object {
        @JvmField
        val INSTANCE = ToRectLambda(1)
    }
}
