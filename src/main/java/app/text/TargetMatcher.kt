package app.text

/** Platform-specific span attributes; Android adds none, so all are equal. */
class TargetMatcher {
    override fun equals(other: Any?): Boolean = other is TargetMatcher

    override fun hashCode(): Int = 0

    override fun toString(): String = "PlatformSpanStyle()"
}
