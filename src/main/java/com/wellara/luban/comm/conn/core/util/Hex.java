/*
 * Turns a byte array into lowercase hex text, two characters per byte.
 */
package com.wellara.luban.comm.conn.core.util;

public final class Hex {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Lowercase, two digits a byte.
     */
    public static String encodeHexString(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking after the shift drops sign-extended bits, so byte -1 (0xff) indexes 15 twice
            // and gives "ff".
            out[2 * i] = DIGITS[(data[i] >> 4) & 0xF];
            out[2 * i + 1] = DIGITS[data[i] & 0xF];
        }
        return new String(out);
    }
}
