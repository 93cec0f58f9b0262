/*
 * Passes the path to the utility library's FileUtils.getFileName and returns its result unchanged.
 */
package com.gallanor.avocado.lib.cipher;

import com.blankj.utilcode.util.FileUtils;

public class FileNameUtils {

    public static String getFileName(String path) {
        return FileUtils.getFileName(path);
    }
}
