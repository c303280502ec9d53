/*
 * Holds Compose colours as raw Long bits. Each companion helper rebuilds a Color from the bits,
 * reads or converts it, and hands back plain numbers.
 */
package graphics

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpace

/** A colour packed as Compose's Color value; the companion reads and converts packed values. */
class PackedColor(val value: Long) {
    companion object {
        /** Color.Unspecified's bits. */
        @JvmField val UNSPECIFIED: Long = Color.Unspecified.value.toLong()

        /**
         * The Long's bits pass into Color's ULong unchanged, so value.toLong() on a rebuilt colour
         * gives the same bits.
         */
        private fun color(value: Long) = Color(value.toULong())

        /**
         * Returns the converted colour's bits, for example in ColorSpaceSet.WORKING.
         */
        fun convert(value: Long, space: ColorSpace): Long = color(value).convert(space).value.toLong()
        fun red(value: Long): Float = color(value).red
        fun green(value: Long): Float = color(value).green
        fun blue(value: Long): Float = color(value).blue
        fun alpha(value: Long): Float = color(value).alpha
        /**
         * Compares bits only.
         */
        fun sameValue(a: Long, b: Long): Boolean = a == b
        fun describe(value: Long): String = color(value).toString()
    }
}
