package com.evvania.katalon.ai.core.model.chat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

/**
 * A file of the project attached to a question; the model gets its text as it was when attached.
 */
public class StudioAssistChatAttachment {

    private String filePath;

    private Date dateModified;

    public StudioAssistChatAttachment(String filePath) {
        this.filePath = filePath;
        Path path = Paths.get(filePath);
        this.dateModified = Files.exists(path) ? new Date(path.toFile().lastModified()) : null;
    }

    public String getFilePath() {
        return filePath;
    }

    public Date getDateModified() {
        return dateModified;
    }

    /**
     * The file's name and text, e.g. "File: Login.groovy\n```\nWebUI.openBrowser('')\n```".
     */
    public String buildContextContent() {
        try {
            return "File: " + Paths.get(filePath).getFileName() + "\n```\n"
                    + Files.readString(Paths.get(filePath), StandardCharsets.UTF_8) + "\n```";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
