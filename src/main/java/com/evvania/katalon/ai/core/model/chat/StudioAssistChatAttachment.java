package com.evvania.katalon.ai.core.model.chat;

import com.evvania.katalon.ai.core.constant.StudioAssistAttachmentSource;
import com.evvania.katalon.ai.core.constant.StudioAssistAttachmentStatus;
import com.evvania.katalon.ai.core.constant.StudioAssistFileType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.UUID;

/**
 * A file attached to a question, with the time it was last changed when attached; the model gets its text.
 */
public class StudioAssistChatAttachment {

    private String filePath;

    private Date dateModified;

    private StudioAssistFileType fileType;

    private StudioAssistAttachmentStatus status;

    private StudioAssistAttachmentSource source;

    private String fileClientId;

    public StudioAssistChatAttachment(String filePath) {
        this.filePath = filePath;
        Path path = Paths.get(filePath);
        this.dateModified = Files.exists(path) ? new Date(path.toFile().lastModified()) : null;
    }

    /**
     * A file the user attached in the chat, of the kind, as checked when attached; it gets the id the chat page
     * knows it by.
     */
    public StudioAssistChatAttachment(StudioAssistFileType fileType, String filePath,
            StudioAssistAttachmentStatus status, StudioAssistAttachmentSource source) {
        this(filePath);
        this.fileType = fileType;
        this.status = status;
        this.source = source;
        this.fileClientId = UUID.randomUUID().toString();
    }

    public String getFilePath() {
        return filePath;
    }

    public StudioAssistFileType getFileType() {
        return fileType;
    }

    public StudioAssistAttachmentSource getSource() {
        return source;
    }

    public String getFileClientId() {
        return fileClientId;
    }

    public void setFileClientId(String fileClientId) {
        this.fileClientId = fileClientId;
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
