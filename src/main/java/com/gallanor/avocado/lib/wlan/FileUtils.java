/*
 * Reads the whole file at path into a byte array with the utility library's stream reader.
 */
package com.gallanor.avocado.lib.wlan;

import com.blankj.utilcode.util.FileIOUtils;

public class FileUtils {

    public static byte[] readBytes(String path) {
        return FileIOUtils.readFile2BytesByStream(path);
    }
}
