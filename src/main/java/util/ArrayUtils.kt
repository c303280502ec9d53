package util

val EMPTY_INT_ARRAY: IntArray = IntArray(0)

val EMPTY_LONG_ARRAY: LongArray = LongArray(0)

val EMPTY_OBJECT_ARRAY: Array<Any?> = arrayOfNulls(0)

// Returns the index of value, or the bitwise complement of its insertion point.
fun binarySearchInts(
    array: IntArray,
    size: Int,
    value: Int,
): Int {
    // Only the first size elements are searched, and they must be sorted ascending. With
    // duplicates, any matching index may be returned.
    var low = 0
    var high = size - 1
    while (low <= high) {
        // ushr keeps the midpoint correct even when low + high overflows Int.
        val mid = (low + high) ushr 1
        val midValue = array[mid]
        if (midValue < value) {
            low = mid + 1
            continue
        }
        if (midValue <= value) {
            return mid
        }
        high = mid - 1
    }
    // Searching 5 in [1, 3, 7] ends with low = 2 and returns inv(2) = -3, so a negative result
    // always means not found.
    return low.inv()
}

// Returns the index of value, or the bitwise complement of its insertion point.
fun binarySearchLongs(
    array: LongArray,
    size: Int,
    value: Long,
): Int {
    var low = 0
    var high = size - 1
    // Same search as binarySearchInts, over longs.
    while (low <= high) {
        val mid = (low + high) ushr 1
        val midValue = array[mid]
        if (midValue < value) {
            low = mid + 1
            continue
        }
        if (midValue <= value) {
            return mid
        }
        high = mid - 1
    }
    return low.inv()
}

fun throwIllegalArgument(message: String): Nothing = throw IllegalArgumentException(message)
