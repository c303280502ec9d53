package units

/** Text sizes packed as Compose's TextUnit: the unit type (0 none, 1 sp, 2 em) above a float. */
object SizeUnit {
    val UNSPECIFIED: Long = Float.NaN.toRawBits().toLong() and 0xffffffffL

    fun isSpecified(packed: Long): Boolean = packed ushr 32 != 0L

    fun sameValue(a: Long, b: Long): Boolean = a == b

    fun describe(packed: Long): String {
        val value = Float.fromBits(packed.toInt())
        return when (packed ushr 32) {
            1L -> "$value.sp"
            2L -> "$value.em"
            else -> "Unspecified"
        }
    }
}
