/*
 * Turns bytes into a hex string through utilcode's ConvertUtils.
 */
package com.gallanor.laser.packet.util;

import com.blankj.utilcode.util.ConvertUtils;

public class HexUtils {

    public static String toHexString(byte[] data) {
        return ConvertUtils.bytes2HexString(data);
    }
}
