/*
 * Drives the chat view's web page through Browser.evaluate: it fills the question box, calls the
 * page's own script functions (send, rate, clearConversation, cancel) and then polls with await
 * until the page state settles. Answers come from the AI services wired up by ChatFixture and
 * AiFixture. The tests check both the page and the controller's conversation that backs it. Each
 * test opens its own view, and the AfterEach hook closes every open view. Settings and latency
 * that a test changes are restored in finally blocks so they do not leak into later tests.
 */
package com.evvania.katalon.composer.ai.studioassist.part;

import static com.evvania.katalon.composer.ai.studioassist.part.ChatFixture.await;
import static com.evvania.katalon.composer.ai.studioassist.part.ChatFixture.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.ai.core.controller.IStudioAssistChatController;
import com.evvania.katalon.ai.core.model.config.OpenAIConfig;
import com.evvania.katalon.ai.core.services.IStudioAssistService;
import com.evvania.katalon.ai.services.AiFixture;
import com.evvania.katalon.ai.services.StudioAssistService;
import com.katalon.tracking.service.ITrackingService;
import com.katalon.tracking.service.TrackingService;

import com.evvania.katalon.controller.FolderController;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.controller.TestCaseController;
import com.evvania.katalon.core.setting.StudioAssistSetting;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.workbench.Workbench;

/**
 * The chat view in ask mode, driven through its page as the user would: questions answered by the LLM stand-in,
 * accept and reject, rating, clear, cancel.
 */
class StudioAssistChatPartTest {

    @AfterEach
    void close() {
        ChatFixture.closeAll();
    }

    /**
     * JavaScript expression for the newest chat item, the last element with class item. It is
     * spliced into other expressions, so it must stay a bare expression with no trailing
     * semicolon.
     */
    static final String LAST_ITEM = "document.querySelectorAll('.item')[document.querySelectorAll('.item').length - 1]";

    /** Sends the question from the question box and waits for its answer. */
    static String ask(Browser page, String question) {
        // Single quotes are escaped because the question is placed inside a single-quoted
        // JavaScript literal, so What's is sent as What\'s.
        page.evaluate("document.getElementById('question').value = '" + question.replace("'", "\\'") + "'; send();");
        // Waits for both conditions together: no request is executing, and the newest item's
        // answer has text. Only then has the request finished and left a visible answer.
        await(page, "executing === null && " + LAST_ITEM + ".querySelector('.answer').textContent.length > 0");
        String answer = (String) page.evaluate("return " + LAST_ITEM + ".querySelector('.answer').textContent;");
        System.out.println("Q: " + question + "\nA: " + answer);
        return answer;
    }

    static void click(Browser page, String buttonText) {
        // Clicks the first button in the newest item whose text matches exactly. If no button
        // matches, [0] is undefined and the script throws.
        page.evaluate("Array.from(" + LAST_ITEM + ".querySelectorAll('button')).filter(b => b.textContent === '"
                + buttonText + "')[0].click();");
        // Gives the view time to handle the click before the caller asserts on the result.
        Workbench.settle(300);
    }

    @Test
    void questionsAreAnsweredAcceptedAnswersBecomeHistoryAndTheRatingIsTracked() throws Exception {
        StudioAssistChatPart chat = ChatFixture.open();
        Browser page = chat.browser;
        IStudioAssistChatController controller = ChatFixture.start().get(IStudioAssistChatController.class);

        // A blank question is refused on the page, with the hint shown and no item added. The
        // count is compared with 0.0 because evaluate returns JavaScript numbers as Double.
        page.evaluate("document.getElementById('question').value = '  '; send();");
        assertEquals("Type a question first.", text(page, "#hint"));
        assertEquals(0.0, page.evaluate("return document.querySelectorAll('.item').length;"));

        String first = ask(page, "What does a test suite hold?");
        // The first answer echoes the question, so the reply can be matched to what was sent.
        assertTrue(first.startsWith("You asked: \"What does a test suite hold?\""), first);
        click(page, "Accept");
        String second = ask(page, "And a test suite collection?");
        // After Accept, the second answer quotes the first question, which shows that accepted
        // exchanges are sent along as history.
        assertTrue(second.contains("before, you asked: \"What does a test suite hold?\""), second);
        click(page, "Reject");
        // Both exchanges stay in the conversation's messages, but only the accepted one counts as
        // a valid chat item, so the rejected answer is kept out of history.
        assertEquals(2, controller.getCurrentConversation().getMessages().size());
        assertEquals(1, controller.getCurrentConversation().getValidChatItems().size());

        page.evaluate("rate(true);");
        Workbench.settle(500);
        // reduce((a, b) -> b) keeps the last matching tracked event, so an earlier rating cannot
        // satisfy the check. orElseThrow fails the test if no rating was tracked at all.
        String rating = ((TrackingService) ChatFixture.start().get(ITrackingService.class)).getTrackedEvents().stream()
                .filter(event -> event.contains("studioassist_rating")).reduce((a, b) -> b).orElseThrow();
        // The rating event must carry the GOOD value and the id of the conversation that was
        // rated.
        assertTrue(rating.contains("\"GOOD\"") && rating.contains(controller.getCurrentConversationId()), rating);
        Workbench.screenshot(chat.getMainComposite(), new File("target/studio-assist-chat.png"));

        String conversation = (String) page.evaluate("return conversationId;");
        // clearConversation starts a new conversation. The page's id changes and its item list
        // empties, and the controller then reports a different id with no messages.
        page.evaluate("clearConversation();");
        await(page, "conversationId !== '" + conversation + "' && document.querySelectorAll('.item').length === 0");
        assertNotEquals(conversation, controller.getCurrentConversationId());
        assertEquals(0, controller.getCurrentConversation().getMessages().size());
    }

    @Test
    void aProjectFileAttachedGoesWithTheQuestion(@TempDir Path project) throws Exception {
        // The .prj file is created so the temporary folder can be opened as a project.
        Files.createFile(project.resolve("demo.prj"));
        ProjectEntity entity = ProjectController.getInstance().openProject(project.toString());
        TestCaseEntity testCase = new TestCaseEntity();
        testCase.setName("Login");
        testCase.setParentFolder(FolderController.getInstance().getTestCaseRoot(entity));
        testCase.setProject(entity);
        testCase.setScriptContents("WebUI.openBrowser('')".getBytes());
        TestCaseController.getInstance().saveNewTestCase(testCase);
        try {
            Browser page = ChatFixture.open().browser; // on the project open before it
            // Waits until the attach button is enabled, since clicking it earlier would do nothing
            // useful.
            await(page, "!document.getElementById('attachProject').disabled");
            // The dialog handler is registered before the click that opens the dialog. It selects
            // the saved Login test case under the first root and presses OK.
            ChatFixture.whenDialog("Attach Files from Project", dialog -> {
                Tree tree = Workbench.find(dialog, Tree.class, t -> true);
                Event expand = new Event();
                expand.item = tree.getItem(0);
                // A programmatic setExpanded does not fire SWT.Expand, so the event is sent by
                // hand to let a lazily filled tree add its children.
                tree.notifyListeners(SWT.Expand, expand);
                tree.getItem(0).setExpanded(true);
                TreeItem login = tree.getItem(0).getItem(0);
                // setSelection does not fire SWT.Selection either, so a selection event is sent by
                // hand for the dialog to record the chosen item.
                tree.setSelection(login);
                Event select = new Event();
                select.item = login;
                tree.notifyListeners(SWT.Selection, select);
                ChatFixture.press(dialog, "OK");
            });
            page.evaluate("document.getElementById('attachProject').click();");
            await(page, "attachments.length === 1");
            // The attachment carries the test case's location and the TEST_CASE type.
            assertEquals(testCase.getLocation(), page.evaluate("return attachments[0].filePath;"));
            assertEquals("TEST_CASE", page.evaluate("return attachments[0].fileType;"));

            String answer = ask(page, "What does this test case do?");
            // The answer reports the attached file as one piece of context, named after the test
            // case file.
            assertTrue(answer.contains("I read 1 piece(s) of context: File: Login.tc"), answer);
        } finally {
            // Closes the project even if an assertion fails, so later tests do not see it open.
            ProjectController.getInstance().closeProject();
        }
    }

    @Test
    void theIncludedFileSettingIsKeptInTheWorkspace() throws Exception {
        Browser page = ChatFixture.open().browser;
        // Setting checked does not fire change, so the event is dispatched for the page to report
        // the new value.
        page.evaluate("var box = document.getElementById('includeFile'); box.checked = false; "
                + "box.dispatchEvent(new Event('change'));");
        try {
            Workbench.settle(500);
            // The preference is written into the workspace's runtime settings store, under the
            // instance area given by the osgi.instance.area property.
            assertTrue(Files.readString(Path.of(System.getProperty("osgi.instance.area"), ".metadata/.plugins",
                    "org.eclipse.core.runtime/.settings/com.evvania.katalon.composer.ai.prefs"))
                    .contains("studioAssist.includeCurrentFile=false"));
            // Closing and reopening the view checks that the box comes back unchecked from the
            // stored setting.
            ChatFixture.closeAll();
            await(ChatFixture.open().browser, "!document.getElementById('includeFile').checked");
        } finally {
            // Restores the setting to true so later tests start with the current file included.
            StudioAssistSetting.toggleIncludeCurrentFile(true);
        }
    }

    @Test
    void aRefusedKeyIsShownAsTheProvidersErrorWithoutRetry() throws Exception {
        Browser page = ChatFixture.open().browser;
        OpenAIConfig config = AiFixture.openAiConfig();
        // An empty secret key makes the provider refuse the request.
        config.setSecretKey("");
        ((StudioAssistService) ChatFixture.start().getParent().get(IStudioAssistService.class)).saveConfig(config);
        page.evaluate("document.getElementById('question').value = 'Hello?'; send();");
        await(page, "executing === null && " + LAST_ITEM + ".querySelector('.answer').textContent.length > 0");
        // The answer gets the error class and the provider's message, and the item's last div
        // stays empty.
        assertEquals(List.of("answer error", "Incorrect API key provided", ""), List.of(
                page.evaluate("return " + LAST_ITEM + ".querySelector('.answer').className;"),
                page.evaluate("return " + LAST_ITEM + ".querySelector('.answer').textContent;"),
                page.evaluate("return " + LAST_ITEM + ".querySelector('div:last-child').textContent;")));
    }

    /** Sends a question that the LLM stand-in answers slowly and cancels it while it is generated. */
    static void cancelSlowQuestion(Browser page) {
        // A latency of 2000 ms keeps the answer generating long enough for the status to be seen
        // and cancel to run. The settle of 2500 ms outlasts it, so a late answer would already be
        // on the page.
        AiFixture.llm.setLatencyMillis(2000);
        try {
            page.evaluate("document.getElementById('question').value = 'Slow question'; send();");
            await(page, "document.getElementById('status').textContent === 'Generating the answer...'");
            page.evaluate("cancel();");
            Workbench.settle(2500);
        } finally {
            // Reset to zero in finally so a failed wait does not slow the tests that follow.
            AiFixture.llm.setLatencyMillis(0);
        }
    }

    @Test
    void aCancelledQuestionGetsNoAnswer() throws Exception {
        Browser page = ChatFixture.open().browser;
        cancelSlowQuestion(page);
        // The cancelled item shows Cancelled. as its answer, and its last div is empty.
        assertEquals("Cancelled.", page.evaluate("return " + LAST_ITEM + ".querySelector('.answer').textContent;"));
        assertEquals("", page.evaluate("return " + LAST_ITEM + ".querySelector('div:last-child').textContent;"));
    }
}
