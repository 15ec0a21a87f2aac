package com.evvania.katalon.composer.ai.studioassist.part;

import static com.evvania.katalon.composer.ai.studioassist.part.ChatFixture.await;
import static com.evvania.katalon.composer.ai.studioassist.part.ChatFixture.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.ai.core.controller.IStudioAssistChatController;
import com.evvania.katalon.ai.services.AiFixture;
import com.katalon.tracking.service.ITrackingService;
import com.katalon.tracking.service.TrackingService;

import java.io.File;

import org.eclipse.swt.browser.Browser;
import org.junit.jupiter.api.Test;

import stubs.workbench.Workbench;

/**
 * The chat view in ask mode, driven through its page as the user would: questions answered by the LLM stand-in,
 * accept and reject, rating, clear, cancel.
 */
class StudioAssistChatPartTest {

    static final String LAST_ITEM = "document.querySelectorAll('.item')[document.querySelectorAll('.item').length - 1]";

    /** Sends the question from the question box and waits for its answer. */
    static String ask(Browser page, String question) {
        page.evaluate("document.getElementById('question').value = '" + question.replace("'", "\\'") + "'; send();");
        await(page, "executing === null && " + LAST_ITEM + ".querySelector('.answer').textContent.length > 0");
        String answer = (String) page.evaluate("return " + LAST_ITEM + ".querySelector('.answer').textContent;");
        System.out.println("Q: " + question + "\nA: " + answer);
        return answer;
    }

    static void click(Browser page, String buttonText) {
        page.evaluate("Array.from(" + LAST_ITEM + ".querySelectorAll('button')).filter(b => b.textContent === '"
                + buttonText + "')[0].click();");
        Workbench.settle(300);
    }

    @Test
    void questionsAreAnsweredAcceptedAnswersBecomeHistoryAndTheRatingIsTracked() throws Exception {
        StudioAssistChatPart chat = ChatFixture.open();
        Browser page = chat.browser;
        IStudioAssistChatController controller = ChatFixture.start().get(IStudioAssistChatController.class);

        page.evaluate("document.getElementById('question').value = '  '; send();");
        assertEquals("Type a question first.", text(page, "#hint"));
        assertEquals(0.0, page.evaluate("return document.querySelectorAll('.item').length;"));

        String first = ask(page, "What does a test suite hold?");
        assertTrue(first.startsWith("You asked: \"What does a test suite hold?\""), first);
        click(page, "Accept");
        String second = ask(page, "And a test suite collection?");
        assertTrue(second.contains("before, you asked: \"What does a test suite hold?\""), second);
        click(page, "Reject");
        assertEquals(2, controller.getCurrentConversation().getMessages().size());
        assertEquals(1, controller.getCurrentConversation().getValidChatItems().size());

        page.evaluate("rate(true);");
        Workbench.settle(500);
        String rating = ((TrackingService) ChatFixture.start().get(ITrackingService.class)).getTrackedEvents().stream()
                .filter(event -> event.contains("studioassist_rating")).reduce((a, b) -> b).orElseThrow();
        assertTrue(rating.contains("\"GOOD\"") && rating.contains(controller.getCurrentConversationId()), rating);
        Workbench.screenshot(chat.getMainComposite(), new File("target/studio-assist-chat.png"));

        String conversation = (String) page.evaluate("return conversationId;");
        page.evaluate("clearConversation();");
        await(page, "conversationId !== '" + conversation + "' && document.querySelectorAll('.item').length === 0");
        assertNotEquals(conversation, controller.getCurrentConversationId());
        assertEquals(0, controller.getCurrentConversation().getMessages().size());
    }

    @Test
    void aCancelledQuestionGetsNoAnswer() throws Exception {
        Browser page = ChatFixture.open().browser;
        AiFixture.llm.setLatencyMillis(2000);
        try {
            page.evaluate("document.getElementById('question').value = 'Slow question'; send();");
            await(page, "document.getElementById('status').textContent === 'Generating the answer...'");
            page.evaluate("cancel();");
            Workbench.settle(2500);
            assertEquals("Cancelled.", page.evaluate("return " + LAST_ITEM + ".querySelector('.answer').textContent;"));
            assertEquals("", page.evaluate("return " + LAST_ITEM + ".querySelector('div:last-child').textContent;"));
        } finally {
            AiFixture.llm.setLatencyMillis(0);
        }
    }
}
