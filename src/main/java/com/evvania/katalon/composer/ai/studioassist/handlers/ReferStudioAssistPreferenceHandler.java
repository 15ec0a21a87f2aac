/*
 * Command handler that opens the preferences dialog at the Studio Assist page, offered only while
 * AI is enabled in the application context.
 */
package com.evvania.katalon.composer.ai.studioassist.handlers;

import com.evvania.katalon.application.utils.ApplicationContext;
import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.components.impl.handler.AbstractHandler;

import org.eclipse.e4.core.di.annotations.Execute;

public class ReferStudioAssistPreferenceHandler extends AbstractHandler {
    public boolean canExecute() {
        return ApplicationContext.getInstance().getEnableAI();
    }
    
    @Execute
    public void execute(){
        // Posts asynchronously on the event broker, with the general page and the Studio Assist
        // page joined by "/" as the event data.
        EventBrokerSingleton.getInstance().getEventBroker().post("KATALON/PREFERENCES",
                "com.evvania.katalon.composer.preferences.GeneralPreferencePage/com.evvania.katalon.composer.ai.studioassist.preference.studioassist");
    }

}
