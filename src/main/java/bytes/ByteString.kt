package bytes

/** An immutable run of bytes, equal to any other with the same content. */
class ByteString(@JvmField val data: ByteArray) {
    override fun equals(other: Any?): Boolean = other is ByteString && data.contentEquals(other.data)

    override fun hashCode(): Int = data.contentHashCode()

    override fun toString(): String = "[size=${data.size}]"

    companion object {
        @JvmField val EMPTY = ByteString(ByteArray(0))

        /** The UTF-8 bytes of [text]. */
        @JvmStatic
        fun encodeUtf8(text: String): ByteString = ByteString(text.encodeToByteArray())
    }
}
