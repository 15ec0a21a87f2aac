/*
 * Decides whether AI auto-tagging is on: a fixed policy answers directly, and any other policy
 * defers to the user's saved preference.
 */
package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.model.exception.StudioAssistLoadingConfigException;
import com.evvania.katalon.ai.core.preferences.IStudioAssistPreferences;
import com.evvania.katalon.core.setting.IStudioAssistAiAutoTagSetting;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.session.core.model.AiAutoTagPolicyType;

/**
 * AI auto-tag under a policy: on or off as the policy says, or, when it leaves it to the user, as the user
 * saved it.
 */
public class StudioAssistAiAutoTagSetting implements IStudioAssistAiAutoTagSetting {

    private final AiAutoTagPolicyType policyType;

    private final IStudioAssistPreferences preferences;

    public StudioAssistAiAutoTagSetting(AiAutoTagPolicyType policyType, IStudioAssistPreferences preferences) {
        this.policyType = policyType;
        this.preferences = preferences;
    }

    @Override
    public boolean isEnabled() {
        switch (policyType) {
            case ENABLED:
                return true;
            case DISABLED:
                return false;
            // Every policy other than the two fixed ones reads the saved setting anew on each
            // call, so a change the user saves applies at once.
            default:
                try {
                    return preferences.getStudioAssistAiAutoTagSetting().isEnabled();
                } catch (StudioAssistLoadingConfigException e) {
                    // An unreadable preferences file is logged and counts as off, so the caller
                    // never sees the exception.
                    LogUtil.logError(e);
                    return false;
                }
        }
    }
}
