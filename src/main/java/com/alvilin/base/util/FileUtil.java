package com.alvilin.base.util;

import java.io.File;

public class FileUtil {
    /**
     * The file's length in bytes, 0 when it is missing.
     */
    public static long getFileSize(String path) {
        return new File(path).length();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
