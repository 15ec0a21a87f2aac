/*
 * Drives the chat view's page in agent mode by running JavaScript through Browser.evaluate. The
 * scripts set the mode, post messages to the host, and click page buttons; ChatFixture.await then
 * polls a condition until the page reflects the result. One test configures MCP servers and tools
 * on the settings page, then gets an answer through an approved tool call. Another subscribes to
 * agent message updates to check a cancelled turn, and a third caps tool calls and restores the
 * preferences afterwards. After each test, every chat view is hidden.
 */
package com.evvania.katalon.composer.ai.studioassist.part;

import static com.evvania.katalon.composer.ai.studioassist.part.ChatFixture.await;
import static com.evvania.katalon.composer.ai.studioassist.part.ChatFixture.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.ai.core.model.agent.AgentMessage;
import com.evvania.katalon.ai.core.model.agent.config.McpServerSetting;
import com.evvania.katalon.ai.core.model.agent.event.AgentMessageUpdatedEvent;
import com.evvania.katalon.ai.core.services.IAgentPreferences;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.EventHandler;

import stubs.workbench.Workbench;

/**
 * Agent mode from the chat view: MCP servers added (one with a bad URL, one signed in to by Reload through OAuth),
 * disabled and their tools chosen on the settings page, then a question answered through an approved tool call of the MCP stand-in;
 * a turn cancelled, and one stopped at the most tool calls.
 */
class AgentModeTest {

    @AfterEach
    void close() {
        ChatFixture.closeAll();
    }

    /** Adds a server through the settings page's dialog. */
    static void addServer(Browser page, String name, String url) {
        // The dialog handler is registered before the post below opens the dialog; it polls until
        // the dialog appears and then fills it.
        ChatFixture.whenDialog("Add MCP Server", dialog -> {
            // The first Text is taken as the name, and the next editable Text that is not the
            // first as the URL; the array lets the second lambda refer to the first field.
            Text[] fields = { Workbench.find(dialog, Text.class, t -> true), null };
            fields[1] = Workbench.find(dialog, Text.class, t -> t != fields[0] && t.getEditable());
            fields[0].setText(name);
            fields[1].setText(url);
            ChatFixture.press(dialog, "OK");
        });
        page.evaluate("post('ON_STUDIO_ASSIST_ADD_MCP_SERVER', {});");
    }

    static String server(Browser page, String name) {
        // Reads the text of the server's element, whose id is "server-" followed by the name.
        return text(page, "#server-" + name);
    }

    @Test
    void serversAndToolsAreSetOnTheSettingsPageAndAnApprovedToolCallAnswers() throws Exception {
        StudioAssistChatPart chat = ChatFixture.open();
        Browser page = chat.browser;
        // Both the select's value and changeMode are set, so the control and the page's mode
        // agree.
        page.evaluate("document.getElementById('mode').value = 'AGENT'; changeMode('AGENT');");
        page.evaluate("post('ON_STUDIO_ASSIST_OPEN_MCP_SETTING', {});");
        // The built-in "katalon" server must reach CONNECTED before its Disable button is pressed.
        await(page, "document.querySelector('#server-katalon .status').textContent === 'CONNECTED'");
        page.evaluate("Array.from(document.querySelectorAll('#server-katalon button')).filter(b => b.textContent === 'Disable')[0].click();");
        await(page, "document.querySelector('#server-katalon .status').textContent === 'DISABLED'");

        // Tools of the added server appear as elements with ids of the form tool-calc-<tool>.
        addServer(page, "calc", ChatFixture.mcp.getBaseUrl() + "/mcp");
        await(page, "document.getElementById('tool-calc-count_words') !== null");
        page.evaluate("document.getElementById('tool-calc-count_words').click();");
        // The click excludes count_words; the settle gives the change time to be saved before the
        // setting is reloaded from IAgentPreferences.
        Workbench.settle(500);
        McpServerSetting calc = ChatFixture.start().get(IAgentPreferences.class).loadAgentSetting()
                .getMcpServerSettings().stream().filter(s -> s.getServer().equals("calc")).findFirst().orElseThrow();
        assertTrue(calc.getExcludedTools().contains("count_words"), calc.getExcludedTools().toString());

        // A malformed URL must end in the ERROR status.
        addServer(page, "broken", "htp:/nowhere");
        await(page, "document.querySelector('#server-broken .status').textContent === 'ERROR'");
        // The secure path reports UNAUTHORIZED until the refresh post, after which its add_numbers
        // tool is listed and no "Sign in" shell is left open.
        addServer(page, "signin", ChatFixture.mcp.getBaseUrl() + "/secure/mcp");
        await(page, "document.querySelector('#server-signin .status').textContent === 'UNAUTHORIZED'");
        page.evaluate("post('ON_STUDIO_ASSIST_AUTO_REFRESH_SERVER', {serverName: 'signin'});");
        await(page, "document.getElementById('tool-signin-add_numbers') !== null");
        assertEquals("CONNECTED", text(page, "#server-signin .status"));
        assertTrue(Arrays.stream(Workbench.display().getShells()).noneMatch(s -> s.getText().startsWith("Sign in")));
        System.out.println("Settings page:\n" + text(page, "#servers"));

        // Returning to the chat page starts a new conversation, so the wait again requires
        // conversationId and AGENT mode.
        page.evaluate("location.href = 'StudioAssistChat.html';");
        await(page, "typeof conversationId !== 'undefined' && conversationId !== null && mode() === 'AGENT'");
        // The question names the tool and its JSON arguments; the call then waits for the user to
        // press Allow once.
        page.evaluate("document.getElementById('question').value = 'Please add_numbers {\"a\": 2, \"b\": 3}'; send();");
        await(page, "Array.from(document.querySelectorAll('.item button')).some(b => b.textContent === 'Allow once')");
        System.out.println("Tool call: " + text(page, ".item .tool"));
        page.evaluate("Array.from(document.querySelectorAll('.item button')).filter(b => b.textContent === 'Allow once')[0].click();");
        // executing becomes null once the turn has ended.
        await(page, "executing === null");
        String answer = text(page, ".item .answer");
        System.out.println("Tool call: " + text(page, ".item .tool") + "\nA: " + answer);
        // The tool output must end with the SUCCESS marker and the sum, 2 + 3 = 5.
        assertTrue(text(page, ".item .tool").endsWith("[SUCCESS]\n= 2 + 3 = 5"), text(page, ".item .tool"));
        assertTrue(answer.contains("5"), answer);
        Workbench.screenshot(chat.getMainComposite(), new File("target/studio-assist-agent.png"));
    }

    @Test
    void aCancelledTurnShowsCancelledAndKeepsNoAnswer() throws Exception {
        Browser page = ChatFixture.open().browser;
        page.evaluate("document.getElementById('mode').value = 'AGENT'; changeMode('AGENT');");
        List<AgentMessage> turns = new CopyOnWriteArrayList<>();
        // Each message from STUDIOASSIST_AGENT_MESSAGE_UPDATED is kept; the last one must carry no
        // final answer after the cancel.
        EventHandler updated = event -> turns.add(((AgentMessageUpdatedEvent) event.getProperty(IEventBroker.DATA)).getMessage());
        IEventBroker broker = Workbench.context().get(IEventBroker.class);
        broker.subscribe("STUDIOASSIST_AGENT_MESSAGE_UPDATED", updated);
        try {
            StudioAssistChatPartTest.cancelSlowQuestion(page);
            assertEquals("Cancelled.", text(page, ".item .answer"));
            assertNull(turns.get(turns.size() - 1).getFinalAnswer());
        } finally {
            // Unsubscribing in finally keeps the handler from collecting events in later tests.
            broker.unsubscribe(updated);
        }
    }

    @Test
    void stopAtTheMostToolCallsEndsTheTurn() throws Exception {
        Browser page = ChatFixture.open().browser;
        page.evaluate("document.getElementById('mode').value = 'AGENT'; changeMode('AGENT'); post('ON_STUDIO_ASSIST_OPEN_MCP_SETTING', {});");
        await(page, "Array.from(document.querySelectorAll('.status')).some(s => s.textContent === 'CONNECTED')");
        // The limit is 1 tool call and approval is automatic, so a question asking for two tools
        // runs into the limit and offers Stop.
        page.evaluate("post('ON_STUDIO_ASSIST_MAX_TOOL_CALL', {value: '1'}); post('ON_STUDIO_ASSIST_AUTO_TOOL_APPROVAL', {value: 'true'});"
                + "location.href = 'StudioAssistChat.html';");
        try {
            await(page, "typeof conversationId !== 'undefined' && conversationId !== null && mode() === 'AGENT'");
            page.evaluate("document.getElementById('question').value = 'Please add_numbers {\"a\": 1, \"b\": 2} and count_words {\"text\": \"a b\"}'; send();");
            await(page, "Array.from(document.querySelectorAll('.item button')).some(b => b.textContent === 'Stop')");
            page.evaluate("Array.from(document.querySelectorAll('.item button')).filter(b => b.textContent === 'Stop')[0].click();");
            await(page, "executing === null");
            // A later question still gets an answer, so stopping ended only that turn.
            assertTrue(StudioAssistChatPartTest.ask(page, "Thanks").startsWith("You asked: \"Thanks\""));
        } finally {
            // Restores the limit of 20 and manual approval even when the test fails; the settle
            // gives the posts time to be handled.
            page.evaluate("post('ON_STUDIO_ASSIST_MAX_TOOL_CALL', {value: '20'}); post('ON_STUDIO_ASSIST_AUTO_TOOL_APPROVAL', {value: 'false'});");
            Workbench.settle(500);
        }
    }
}
