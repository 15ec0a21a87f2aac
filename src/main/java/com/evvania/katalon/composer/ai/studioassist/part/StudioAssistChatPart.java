package com.evvania.katalon.composer.ai.studioassist.part;

import com.evvania.katalon.ai.core.services.IPendingStudioAssistEventQueue;
import com.evvania.katalon.core.util.internal.JsonUtil;

import jakarta.inject.Inject;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The chat view (element id {@value #PART_ID}): the chat page fills the view's area. A failed run sent to
 * troubleshoot with AI becomes a question of the chat, asked as the user would ask it; runs sent while the view was
 * not open, or before its page was ready, wait in the pending queue until the page has loaded.
 */
public class StudioAssistChatPart extends StudioAssistChatNavigator {

    public static final String PART_ID = "com.evvania.katalon.composer.ai.studioassist.view";

    public static final String TROUBLESHOOT_REPORT_TOPIC = "REPORT/TROUBLESHOOT_REPORT_WITH_AI";

    public static final String TROUBLESHOOT_EXECUTION_TOPIC = "EXECUTION_V2/ON_TROUBLESHOOT_WITH_AI";

    private static final String TROUBLESHOOT_QUESTION = "Troubleshoot this failed run: why did it fail and how do I fix it?\n%s";

    private static final String ASK_QUESTION_SCRIPT = "askQuestion('%s');";

    @Inject
    private Composite parent;

    @Inject
    private IPendingStudioAssistEventQueue pendingQueue;

    private Composite mainComposite;

    private boolean pageLoaded;

    @Override
    protected Composite getMainComposite() {
        if (mainComposite == null) {
            mainComposite = new Composite(parent, SWT.NONE);
            mainComposite.setLayout(new FillLayout());
        }
        return mainComposite;
    }

    @Inject
    @Optional
    private void onPageLoaded(@UIEventTopic("ON_CHAT_PAGE_LOAD_COMPLETED") Object data) {
        pageLoaded = true;
        pendingQueue.drain().forEach(event -> troubleshoot(event.getProperty(IEventBroker.DATA)));
    }

    @Inject
    @Optional
    private void onTroubleshootReport(@UIEventTopic(TROUBLESHOOT_REPORT_TOPIC) Object data) {
        onTroubleshoot(TROUBLESHOOT_REPORT_TOPIC, data);
    }

    @Inject
    @Optional
    private void onTroubleshootExecution(@UIEventTopic(TROUBLESHOOT_EXECUTION_TOPIC) Object data) {
        onTroubleshoot(TROUBLESHOOT_EXECUTION_TOPIC, data);
    }

    private void onTroubleshoot(String topic, Object data) {
        if (pageLoaded) {
            troubleshoot(data);
        } else {
            pendingQueue.enqueue(topic, data);
        }
    }

    /**
     * Asks about the failure (its log text, or the run as JSON) in the chat page.
     */
    private void troubleshoot(Object failure) {
        String text = failure instanceof String log ? log : JsonUtil.toJson(failure);
        browser.evaluate(ASK_QUESTION_SCRIPT.formatted(StringEscapeUtils.escapeEcmaScript(TROUBLESHOOT_QUESTION.formatted(text))));
    }
}
