package com.evvania.katalon.core.util;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Files of the file system.
 */
public class FileUtil {

    private FileUtil() {
    }

    /**
     * The files and folders in the folder, by name; none when it is no folder.
     */
    public static List<File> listFiles(String folder) {
        File[] files = new File(folder).listFiles();
        return files == null ? List.of() : Arrays.stream(files).sorted(Comparator.comparing(File::getName)).toList();
    }
}
