package app.geometry

import androidx.compose.runtime.Composer
import graphics.PackedColor

object CommonCalls {
    /** One step of a 31-based hash over a long value. */
    fun mixLong(value: Long, result: Int, factor: Int): Int = (result + java.lang.Long.hashCode(value)) * factor

    /** Appends the packed colour, then [next]. */
    fun appendColor(color: Long, builder: StringBuilder, next: String): StringBuilder =
        builder.append(PackedColor.describe(color)).append(next)

    /** Stores a new layout node's composite key hash, as the Layout composable does. */
    fun applyKeyHash(hash: Int, composer: Composer, key: Int, setter: Any?.(Int) -> Unit) {
        composer.updateRememberedValue(hash)
        composer.apply(key, setter)
    }
}
