package bytes;

public abstract class Base64 {

    public static final byte[] STANDARD_ALPHABET;

    static {
        // Reading this field makes sure ByteString is initialized first.
        ByteString byteString = ByteString.EMPTY;
        // The alphabet ending in + and / backs STANDARD_ALPHABET; the one ending in - and _ is not
        // stored.
        STANDARD_ALPHABET = ByteString.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").data;
        ByteString.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
    }

}
