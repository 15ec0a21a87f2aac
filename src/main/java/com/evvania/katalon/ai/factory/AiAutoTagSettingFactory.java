/*
 * Builds an auto-tag setting from a policy and the preferences found in an Eclipse context.
 */
package com.evvania.katalon.ai.factory;

import com.evvania.katalon.ai.core.preferences.IStudioAssistPreferences;
import com.evvania.katalon.ai.services.StudioAssistAiAutoTagSetting;
import com.evvania.katalon.core.setting.IStudioAssistAiAutoTagSetting;
import com.evvania.katalon.session.core.model.AiAutoTagPolicyType;

import org.eclipse.e4.core.contexts.IEclipseContext;

public class AiAutoTagSettingFactory {

    private AiAutoTagSettingFactory() {
    }

    /**
     * The setting for the policy; no policy leaves the choice to the user.
     */
    public static IStudioAssistAiAutoTagSetting getAiAutoTaggingSettingService(AiAutoTagPolicyType policyType,
            IEclipseContext context) {
        // A null policy becomes USER_DEFINED. Each call makes a new setting and looks up the
        // preferences in the given context at that moment.
        return new StudioAssistAiAutoTagSetting(policyType != null ? policyType : AiAutoTagPolicyType.USER_DEFINED,
                context.get(IStudioAssistPreferences.class));
    }
}
