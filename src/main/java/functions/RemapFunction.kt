package functions

/** Map remapping: kind 7 counts one more focus change for a package. */
class RemapFunction(private val kind: Int) {
    fun invoke(key: String, old: Long?): Long = (old ?: 0L) + 1L
}
