package com.evvania.katalon.core.setting;

/**
 * Whether AI tags new test artifacts, as the organization's policy and the user's choice decide.
 */
public interface IStudioAssistAiAutoTagSetting {
    boolean isEnabled();
}
