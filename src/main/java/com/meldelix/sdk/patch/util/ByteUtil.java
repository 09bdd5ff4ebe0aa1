package com.meldelix.sdk.patch.util;

/**
 * Reads numbers stored in the patcher's binary files.
 */
public class ByteUtil {

    /**
     * Reads length bytes from offset as one unsigned big-endian number: the first byte is the most
     * significant, so {0x01, 0x02} gives 258.
     */
    public static long getLongFromBytes(byte[] buffer, int offset, int length) {
        long result = 0;
        // The buffer must hold offset + length bytes; past 8 bytes the leading ones are shifted
        // out.
        for (int i = offset; i < offset + length; i++) {
            result = (result << 8) | (buffer[i] & 0xFF);
        }
        return result;
    }
}
