package com.pax.paxsemilinklibrary.util;

public class ConvertUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte as two hex digits, e.g. {0x02, 0xAF} becomes "02AF".
     */
    public static String bcd2Str(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask after the shift drops sign extension. 0xAF is -81 as a byte, so b >> 4
            // alone is -6, which is not a valid index.
            builder.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return builder.toString();
    }
}
