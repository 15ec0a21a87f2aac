package com.evvania.katalon.composer.constant;

/**
 * How the chat was opened: by the user, or to troubleshoot a failed run.
 */
public enum StudioAssistChatOpenOperationEnum {
    OPEN_CHAT("open_chat"), TROUBLESHOOT_WITH_AI("troubleshoot_with_ai");

    private final String value;

    StudioAssistChatOpenOperationEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
