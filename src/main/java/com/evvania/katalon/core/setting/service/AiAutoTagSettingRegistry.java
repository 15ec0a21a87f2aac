package com.evvania.katalon.core.setting.service;

import com.evvania.katalon.core.setting.IStudioAssistAiAutoTagSetting;

/**
 * The AI auto-tag setting in force, set when the organization's policy is known.
 */
public class AiAutoTagSettingRegistry {

    private static volatile IStudioAssistAiAutoTagSetting setting;

    private AiAutoTagSettingRegistry() {
    }

    public static void setSetting(IStudioAssistAiAutoTagSetting aiAutoTagSetting) {
        setting = aiAutoTagSetting;
    }

    public static IStudioAssistAiAutoTagSetting getAiAutoTaggingSetting() {
        return setting;
    }
}
