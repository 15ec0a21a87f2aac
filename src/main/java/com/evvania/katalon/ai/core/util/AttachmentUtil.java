package com.evvania.katalon.ai.core.util;

import com.evvania.katalon.ai.core.constant.StudioAssistAttachmentStatus;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Checks a file before it goes with a question: the model is given its text, so it must be a readable text file
 * of at most {@link #MAX_FILE_SIZE} bytes.
 */
public final class AttachmentUtil {

    public static final long MAX_FILE_SIZE = 1024 * 1024;

    private AttachmentUtil() {
    }

    /**
     * NOT_FOUND for no readable file, TOO_LARGE past the limit, NOT_TEXT when its first 8 KB hold a NUL byte.
     */
    public static StudioAssistAttachmentStatus checkAttachmentStatus(String filePath) {
        Path path = filePath == null ? null : Paths.get(filePath);
        if (path == null || !Files.isRegularFile(path) || !Files.isReadable(path)) {
            return StudioAssistAttachmentStatus.NOT_FOUND;
        }
        try (InputStream in = Files.newInputStream(path)) {
            if (Files.size(path) > MAX_FILE_SIZE) {
                return StudioAssistAttachmentStatus.TOO_LARGE;
            }
            for (byte each : in.readNBytes(8192)) {
                if (each == 0) {
                    return StudioAssistAttachmentStatus.NOT_TEXT;
                }
            }
            return StudioAssistAttachmentStatus.VALID;
        } catch (IOException e) {
            return StudioAssistAttachmentStatus.NOT_FOUND;
        }
    }
}
