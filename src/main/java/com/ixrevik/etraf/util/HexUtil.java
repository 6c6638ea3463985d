/*
 * Converts a byte array to a lower-case hexadecimal string twice its length.
 */
package com.ixrevik.etraf.util;

public final class HexUtil {
    private static final char[] digits = "0123456789abcdef".toCharArray();

    /**
     * Two lower-case hex digits per byte, high nibble first.
     */
    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops sign extension. Byte -1 gives (-1 >> 4) & 0x0f = 15, so 'f', and the
            // whole byte becomes "ff".
            chars[i * 2] = digits[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = digits[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
}
