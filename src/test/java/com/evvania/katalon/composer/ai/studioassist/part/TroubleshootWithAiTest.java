/*
 * Checks the troubleshoot addon, which listens on the chat part's report and execution topics
 * through the event broker. The test adds a chat part model element to the workbench window, posts
 * failures, and watches both the part's object and the pending event queue. With the features
 * cleared, a post shows the product-feature dialog and neither creates the part nor queues
 * anything. With an enterprise licence, the first post creates the part, and posts made before its
 * page loads are asked in order once it is ready. Later posts are asked at once.
 */
package com.evvania.katalon.composer.ai.studioassist.part;

import static com.evvania.katalon.composer.ai.studioassist.part.ChatFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.ai.core.services.IPendingStudioAssistEventQueue;
import com.evvania.katalon.application.ApplicationBootstrap;
import com.evvania.katalon.composer.ai.studioassist.addons.TroubleshootWithAiAddon;
import com.evvania.katalon.composer.components.dialogs.ProductFeatureDialog;
import com.evvania.katalon.session.core.model.License;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.session.core.services.IFeatureManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.workbench.Workbench;

/**
 * The troubleshoot addon: a failed run goes to the chat view only when the licence includes the assistant; sent
 * before the view is open it waits in the queue and is asked when the view's page is ready, sent after it is asked
 * at once.
 */
class TroubleshootWithAiTest {

    @AfterEach
    void close() {
        ChatFixture.closeAll();
    }

    static int answered(MPart part) {
        // Counts answer elements with non-empty text across all items. The part's object is cast
        // to StudioAssistChatPart, so the part must already have been created.
        return ((Number) ((StudioAssistChatPart) part.getObject()).browser.evaluate(
                "return Array.from(document.querySelectorAll('.item .answer')).filter(a => a.textContent).length;"))
                .intValue();
    }

    @Test
    void failedRunsReachTheChatWhenTheLicenceAllowsIt() throws Exception {
        // The feature manager and the pending queue come from the parent of the started context,
        // while the broker comes from the workbench context.
        IEclipseContext services = ChatFixture.start().getParent();
        IEclipseContext workbench = Workbench.context();
        // The addon is opened by class name so it subscribes to the troubleshoot topics.
        Workbench.open("addon", TroubleshootWithAiAddon.class.getName());
        IEventBroker broker = workbench.get(IEventBroker.class);
        IFeatureManager features = services.get(IFeatureManager.class);
        IPendingStudioAssistEventQueue queue = services.get(IPendingStudioAssistEventQueue.class);
        // The part is only a model element here. Adding it to the window with a bundleclass URI
        // lets the workbench create StudioAssistChatPart later, at which point getObject stops
        // returning null.
        MPart part = MBasicFactory.INSTANCE.createPart();
        part.setElementId(StudioAssistChatPart.PART_ID);
        part.setContributionURI("bundleclass://" + ApplicationBootstrap.getBundle().getSymbolicName() + "/"
                + StudioAssistChatPart.class.getName());
        workbench.get(MWindow.class).getChildren().add(part);

        // no licence allows the assistant: the user is told, the run is dropped
        features.clear();
        List<String> told = new ArrayList<>();
        // The dialog handler is registered before posting because IEventBroker.post delivers
        // asynchronously.
        ChatFixture.whenDialog(ProductFeatureDialog.TITLE, dialog -> {
            told.add(Workbench.find(dialog, Label.class, label -> label.getText().contains("licence")).getText());
            ChatFixture.press(dialog, "OK");
        });
        broker.post(StudioAssistChatPart.TROUBLESHOOT_REPORT_TOPIC, "Test Cases/Login FAILED");
        // Polls up to 50 times at 100 ms, about five seconds, and stops once the dialog text has
        // been captured.
        for (int i = 0; i < 50 && told.isEmpty(); i++) {
            Workbench.settle(100);
        }
        System.out.println("Refused: " + told);
        assertEquals(List.of("Your licence does not include the feature \"studioassist execute prompt\". Upgrade your licence to use it."), told);
        // The refused run creates no part and leaves nothing queued. drain empties the queue and
        // returns what it held.
        assertEquals(null, part.getObject());
        assertEquals(0, queue.drain().size());

        // a licence that passed its checks and includes the assistant
        License license = new License();
        license.setLicenseType(LicenseType.ENTERPRISE);
        features.initFeatures(license);
        try {
            broker.post(StudioAssistChatPart.TROUBLESHOOT_REPORT_TOPIC,
                    "Test Cases/Login FAILED: Unable to click on object 'btn_login' (ElementNotFoundException)");
            // Waits up to ten seconds for the first post to create the part.
            for (int i = 0; i < 100 && part.getObject() == null; i++) {
                Workbench.settle(100);
            }
            // a second run before the page has loaded: asked after the first
            broker.post(StudioAssistChatPart.TROUBLESHOOT_REPORT_TOPIC, "Test Cases/Logout FAILED: StepFailedException");
            StudioAssistChatPart chat = ChatFixture.loaded(part);
            // Index 1 is the second report's answer. Waiting for it shows that both reports posted
            // before the page loaded were asked, in the order they were posted.
            await(chat.browser, "executing === null && document.querySelectorAll('.item .answer')[1].textContent.length > 0");
            // A post on the execution topic after the page is ready is asked directly and adds a
            // third item.
            broker.post(StudioAssistChatPart.TROUBLESHOOT_EXECUTION_TOPIC, "Test Suites/Smoke: 1 failed (AssertionError: expected 3 items)");
            await(chat.browser, "executing === null && document.querySelectorAll('.item .answer').length === 3 && document.querySelectorAll('.item .answer')[2].textContent.length > 0");
            String answers = ChatFixture.text(chat.browser, "#answers");
            System.out.println("Chat: " + answers);
            assertTrue(answers.contains("ElementNotFoundException") && answers.contains("StepFailedException") && answers.contains("AssertionError"), answers);
            assertEquals(3, answered(part));
        } finally {
            // Clears the features so later tests start without the licence.
            features.clear();
        }
    }
}
