package com.evvania.katalon.ai.core.model;

import com.evvania.katalon.ai.core.model.chat.ChatQuestionMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAttachment;

import java.util.List;

/**
 * A question of the chat page: its id is the page's question id, so the answer (or agent turn) carries it.
 */
public class StudioAssistChatQuestionMessage extends ChatQuestionMessage {

    public StudioAssistChatQuestionMessage(String conversationId, String questionId, String content,
            List<StudioAssistChatAttachment> attachments) {
        super(questionId, content, attachments);
    }
}
