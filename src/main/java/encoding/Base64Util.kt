package encoding

import bytes.ByteString

object Base64Util {
    /** The UTF-8 bytes of [text]. */
    @JvmStatic
    fun encode(text: String): ByteString = ByteString(text.encodeToByteArray())
}
