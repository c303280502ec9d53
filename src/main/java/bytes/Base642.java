package bytes;

import encoding.Base64Util;

public abstract class Base642 {

    public static final byte[] STANDARD_ALPHABET;

    static {
        // Reading this field makes sure ByteString is initialized first.
        ByteString byteString = ByteString.EMPTY;
        // The alphabet ending in + and / backs STANDARD_ALPHABET; the one ending in - and _ is not
        // stored.
        STANDARD_ALPHABET = Base64Util.encode("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").data;
        Base64Util.encode("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
    }

}
