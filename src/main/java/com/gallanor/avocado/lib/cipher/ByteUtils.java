package com.gallanor.avocado.lib.cipher;

import com.blankj.utilcode.util.ConvertUtils;

import java.util.Arrays;

public class ByteUtils {

    /**
     * The bytes of a MAC string ("A4:C1:38:0B:22:7F" or "A4C1380B227F"), at least 6 of them: a
     * shorter string is padded with zeros.
     */
    public static byte[] toBytes(String mac) {
        byte[] bytes = ConvertUtils.hexString2Bytes(mac.replaceAll("[^0-9A-Fa-f]", ""));
        return bytes.length >= 6 ? bytes : Arrays.copyOf(bytes, 6);
    }
}
