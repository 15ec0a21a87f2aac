package com.evvania.katalon.composer.ai.studioassist.part;

import com.evvania.katalon.ai.core.constant.StudioAssistAttachmentStatus;
import com.evvania.katalon.ai.core.constant.StudioAssistFileType;
import com.evvania.katalon.ai.core.model.ChatMode;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAttachment;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatReferenceContextMessage;
import com.evvania.katalon.ai.core.model.exception.StudioAssistBaseException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistException;
import com.evvania.katalon.ai.core.model.prompt.PromptType;
import com.evvania.katalon.ai.core.util.AttachmentUtil;
import com.evvania.katalon.core.setting.StudioAssistSetting;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What of the workspace goes with the chat's questions: the file in view (when the user lets it) as context, and
 * the attached files, checked and read as they are when asked; a file the AI service gave an id keeps it.
 */
public class StudioAssistReferenceContextController {

    private volatile String focusingFile;

    private final Map<String, String> fileIds = new ConcurrentHashMap<>();

    public void setFocusingFile(String focusingFile) {
        this.focusingFile = focusingFile;
    }

    /**
     * The file in view as one piece of context, when there is one that can go and the setting allows it.
     */
    public List<StudioAssistChatReferenceContextMessage> getContext(String conversationId, String questionId,
            PromptType promptType, ChatMode chatMode) {
        String file = focusingFile;
        if (file == null || !StudioAssistSetting.isIncludeCurrentFile()
                || AttachmentUtil.checkAttachmentStatus(file) != StudioAssistAttachmentStatus.VALID) {
            return List.of();
        }
        return List.of(new StudioAssistChatReferenceContextMessage(new StudioAssistChatAttachment(file)
                .buildContextContent()));
    }

    /**
     * The attachment as its file is now; refused when the file can no longer go with a question.
     */
    public StudioAssistChatAttachment loadAttachmentContent(StudioAssistChatAttachment attachment)
            throws StudioAssistBaseException {
        if (attachment == null) {
            return null;
        }
        StudioAssistAttachmentStatus status = AttachmentUtil.checkAttachmentStatus(attachment.getFilePath());
        if (status != StudioAssistAttachmentStatus.VALID) {
            throw new StudioAssistException("Cannot attach " + attachment.getFilePath() + ": " + status);
        }
        StudioAssistChatAttachment loaded = new StudioAssistChatAttachment(attachment.getFileType(),
                attachment.getFilePath(), status, attachment.getSource());
        loaded.setFileClientId(fileIds.getOrDefault(attachment.getFilePath(),
                attachment.getFileClientId() != null ? attachment.getFileClientId() : loaded.getFileClientId()));
        return loaded;
    }

    public StudioAssistAttachmentStatus validateAttachment(String filePath, StudioAssistFileType fileType) {
        return AttachmentUtil.checkAttachmentStatus(filePath);
    }

    public void updateFileIdIntoCache(Map<String, String> uploadedFileMap) {
        if (uploadedFileMap != null) {
            fileIds.putAll(uploadedFileMap);
        }
    }

    /**
     * Forgets the files' ids, as a new conversation starts.
     */
    public void clear() {
        fileIds.clear();
    }
}
