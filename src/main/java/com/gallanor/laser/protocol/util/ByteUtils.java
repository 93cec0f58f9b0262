/*
 * Converts an int to four bytes, e.g. 0x01020304 gives 01 02 03 04.
 */
package com.gallanor.laser.protocol.util;

public class ByteUtils {

    /**
     * 大端序的4个字节
     */
    public static byte[] toBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
