/*
 * Request naming the message a tool call belongs to, the action to take on that call and an
 * approval scope; all three start null and change only through setters.
 */
package com.evvania.katalon.ai.core.model;

public class StudioAssistToolCallRequest {
    private String messageId;
    private ToolCallActionRequest action;
    private ToolCallApproval approval;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public ToolCallActionRequest getAction() {
        return action;
    }

    public void setAction(ToolCallActionRequest action) {
        this.action = action;
    }

    public ToolCallApproval getApproval() {
        return approval;
    }

    public void setApproval(ToolCallApproval approval) { this.approval = approval; }
}
