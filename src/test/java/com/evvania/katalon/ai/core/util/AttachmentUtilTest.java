/*
 * Checks AttachmentUtil.checkAttachmentStatus on five paths in a temporary folder: a short Groovy
 * script, a file of PNG-like binary bytes, a zero-filled file one byte over the size limit, a
 * missing file, and the folder itself. It expects VALID, NOT_TEXT, TOO_LARGE, NOT_FOUND and
 * NOT_FOUND, in that order.
 */
package com.evvania.katalon.ai.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evvania.katalon.ai.core.constant.StudioAssistAttachmentStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Which files can go with a question: readable text within the size limit.
 */
class AttachmentUtilTest {

    @Test
    void onlyReadableTextFilesWithinTheLimitCanBeAttached(@TempDir Path folder) throws Exception {
        Path script = Files.writeString(folder.resolve("Script.groovy"), "WebUI.openBrowser('')");
        Path image = Files.write(folder.resolve("shot.png"), new byte[] { (byte) 0x89, 'P', 'N', 'G', 0, 1 });
        // MAX_FILE_SIZE + 1 bytes, so the file is just over the limit.
        Path log = Files.write(folder.resolve("big.log"), new byte[(int) AttachmentUtil.MAX_FILE_SIZE + 1]);
        // A folder is expected to count as not found, the same as a missing file.
        assertEquals(List.of(StudioAssistAttachmentStatus.VALID, StudioAssistAttachmentStatus.NOT_TEXT,
                StudioAssistAttachmentStatus.TOO_LARGE, StudioAssistAttachmentStatus.NOT_FOUND,
                StudioAssistAttachmentStatus.NOT_FOUND),
                List.of(AttachmentUtil.checkAttachmentStatus(script.toString()),
                        AttachmentUtil.checkAttachmentStatus(image.toString()),
                        AttachmentUtil.checkAttachmentStatus(log.toString()),
                        AttachmentUtil.checkAttachmentStatus(folder.resolve("gone.txt").toString()),
                        AttachmentUtil.checkAttachmentStatus(folder.toString())));
    }
}
