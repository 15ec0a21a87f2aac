package com.evvania.katalon.ai.core.services.attachment;

import com.evvania.katalon.ai.core.model.attachment.ResolvedAttachment;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAttachment;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatItem;
import com.evvania.katalon.ai.core.model.config.StudioAssistConfig;

import java.util.List;

/**
 * Decides, per conversation, whether an attached file goes to the model in full or as a pointer to the
 * turn that already carried it.
 */
public interface IAttachmentContextResolver {

    void removeEntries(String conversationId, List<String> filePaths);

    void clearRegistry(String conversationId);

    List<ResolvedAttachment> resolveAttachments(String conversationId, List<StudioAssistChatAttachment> attachments,
            List<StudioAssistChatItem> history, StudioAssistConfig config);
}
