package com.evvania.katalon.composer.constant;

/**
 * How the chat was opened: its page posts OPEN_CHAT when it loads.
 */
public enum StudioAssistChatOpenOperationEnum {
    OPEN_CHAT("open_chat");

    private final String value;

    StudioAssistChatOpenOperationEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
