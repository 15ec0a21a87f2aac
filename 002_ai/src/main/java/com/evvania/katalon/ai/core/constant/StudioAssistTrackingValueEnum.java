package com.evvania.katalon.ai.core.constant;

public enum StudioAssistTrackingValueEnum {
    TIMEOUT_ERROR
}
