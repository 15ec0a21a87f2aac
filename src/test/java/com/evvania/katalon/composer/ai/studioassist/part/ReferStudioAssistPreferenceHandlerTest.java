/*
 * Covers the assistant's preference command and preference store in three steps within one test.
 * While AI is on, the command must post the page path once on the KATALON/PREFERENCES topic. With
 * the AI property turned off, it must return "disabled" instead. Finally, values set on the
 * StudioAssistPreferenceStore must be read back by its static getters.
 */
package com.evvania.katalon.composer.ai.studioassist.part;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evvania.katalon.application.utils.ApplicationContext;
import com.evvania.katalon.application.utils.ApplicationInfo;
import com.evvania.katalon.composer.ai.constants.ComposerStudioAssistConstants;
import com.evvania.katalon.composer.ai.studioassist.handlers.ReferStudioAssistPreferenceHandler;
import com.evvania.katalon.composer.ai.studioassist.preference.StudioAssistPreferenceStore;
import com.evvania.katalon.preferences.internal.ScopedPreferenceStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.jupiter.api.Test;

import stubs.workbench.Workbench;

/**
 * The preference command opens the assistant's preference page while AI is on; the OpenAI settings are read from
 * the execution preferences.
 */
class ReferStudioAssistPreferenceHandlerTest {

    @Test
    void theCommandOpensTheAssistantsPageWhileAiIsOn() throws Exception {
        ChatFixture.start();
        List<Object> pages = new CopyOnWriteArrayList<>();
        Workbench.context().get(IEventBroker.class).subscribe("KATALON/PREFERENCES",
                event -> pages.add(event.getProperty(IEventBroker.DATA)));
        Workbench.open("handler", ReferStudioAssistPreferenceHandler.class.getName());
        // Polls for up to 30 × 100 ms, stopping as soon as the event arrives.
        for (int i = 0; i < 30 && pages.isEmpty(); i++) {
            Workbench.settle(100);
        }
        // The path joins the general preference page id and the assistant's page id with "/".
        assertEquals(List.of("com.evvania.katalon.composer.preferences.GeneralPreferencePage/com.evvania.katalon.composer.ai.studioassist.preference.studioassist"), pages);

        // The property is restored to "true" in finally, so a failure here does not leave AI off
        // for other tests.
        ApplicationInfo.setAppProperty(ApplicationContext.ENABLE_AI_PROPERTY, "false", true);
        try {
            assertEquals("disabled", Workbench.open("handler", ReferStudioAssistPreferenceHandler.class.getName()).result());
        } finally {
            ApplicationInfo.setAppProperty(ApplicationContext.ENABLE_AI_PROPERTY, "true", true);
        }

        ScopedPreferenceStore store = StudioAssistPreferenceStore.getPreferenceStore();
        store.setValue(ComposerStudioAssistConstants.OPENAI_API_KEY, "sk-user-key");
        store.setValue(ComposerStudioAssistConstants.OPENAI_MODEL, "gpt-4o-mini");
        store.setValue(ComposerStudioAssistConstants.OPENAI_MAX_TOKEN, 900);
        // The API key, model and max token set just above must come back from the getters in the
        // same order.
        assertEquals(List.of("sk-user-key", "gpt-4o-mini", 900), List.of(StudioAssistPreferenceStore.getAPIKey(),
                StudioAssistPreferenceStore.getModel(), StudioAssistPreferenceStore.getMaxToken()));
    }
}
