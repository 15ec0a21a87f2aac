/*
 * Reads the whole file into memory and returns its standard Base64 text without line breaks.
 */
package com.evvania.katalon.core.util.internal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Base64 text of files.
 */
public class Base64 {

    private Base64() {
    }

    public static String encodeFile(File file) throws IOException {
        return java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
    }
}
