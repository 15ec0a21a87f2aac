package com.evvania.katalon.composer.ai.studioassist.part;

import static org.junit.jupiter.api.Assertions.fail;

import com.evvania.katalon.ai.core.model.config.McpServerConfiguration;
import com.evvania.katalon.ai.core.preferences.IMcpServerPreferences;
import com.evvania.katalon.ai.core.services.IStudioAssistService;
import com.evvania.katalon.ai.services.AiFixture;
import com.evvania.katalon.ai.services.StudioAssistService;
import com.evvania.katalon.session.services.PlatformFixture;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;
import java.util.function.Consumer;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

import stubs.mcp.McpToolServer;
import stubs.workbench.Workbench;

/**
 * The platform and the workbench stand-in, the LLM stand-in that the assistant is set to, the MCP stand-in at the
 * built-in server's address (KATALON_MCP_SERVER_URL, set by the build), and the chat view opened in the workbench.
 */
final class ChatFixture {

    static McpToolServer mcp;

    private ChatFixture() {
    }

    static synchronized IEclipseContext start() throws Exception {
        IEclipseContext services = PlatformFixture.start();
        if (mcp == null) {
            IEventBroker before = services.get(IEventBroker.class);
            IEclipseContext workbench = Workbench.start();
            AiFixture.start();
            if (before != null && before.getClass().getName().endsWith("AiFixture$Broker")) {
                // services made by earlier tests post on the test broker: hand their events to the workbench's
                IEventBroker broker = workbench.get(IEventBroker.class);
                before.subscribe("*", event -> broker.post(event.getTopic(), event.getProperty(IEventBroker.DATA)));
            }
            McpServerConfiguration studioServer = new McpServerConfiguration();
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                studioServer.setPort(free.getLocalPort());
            }
            services.get(IMcpServerPreferences.class).saveConfig(studioServer);
            String builtin = System.getenv("KATALON_MCP_SERVER_URL");
            mcp = McpToolServer.start(builtin != null ? URI.create(builtin).getPort() : 0);
        }
        ((StudioAssistService) services.get(IStudioAssistService.class)).saveConfig(AiFixture.openAiConfig());
        return Workbench.context();
    }

    /** Opens the chat view and waits for its page. */
    static StudioAssistChatPart open() throws Exception {
        start();
        MPart part = (MPart) Workbench.open("part", StudioAssistChatPart.class.getName()).result();
        return loaded(part);
    }

    static StudioAssistChatPart loaded(MPart part) {
        StudioAssistChatPart chat = (StudioAssistChatPart) part.getObject();
        await(chat.browser, "typeof conversationId !== 'undefined' && conversationId !== null");
        return chat;
    }

    /** Closes the chat views, so that one view takes the page's events. */
    static void closeAll() {
        EPartService parts = Workbench.context().get(EPartService.class);
        parts.getParts().stream().filter(part -> part.getObject() instanceof StudioAssistChatPart)
                .forEach(parts::hidePart);
    }

    /** Lets the UI run until the page's condition holds (30 s at most). */
    static void await(Browser browser, String condition) {
        for (int i = 0; i < 300; i++) {
            Workbench.settle(100);
            if (Boolean.TRUE.equals(browser.evaluate("try { return !!(" + condition + "); } catch (e) { return false; }"))) {
                return;
            }
        }
        fail("The page never showed: " + condition);
    }

    static String text(Browser browser, String selector) {
        return (String) browser.evaluate("var e = document.querySelector(\"" + selector + "\"); return e ? e.textContent : null;");
    }

    /** When a dialog with the title is open, hands its shell to the action (polling the UI for 10 s at most). */
    static void whenDialog(String title, Consumer<Shell> action) {
        long end = System.currentTimeMillis() + 10_000;
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            Shell shell = Arrays.stream(Workbench.display().getShells()).filter(s -> title.equals(s.getText()))
                    .findFirst().orElse(null);
            if (shell != null) {
                action.accept(shell);
            } else if (System.currentTimeMillis() < end) {
                Workbench.display().timerExec(100, poll[0]);
            }
        };
        Workbench.display().timerExec(100, poll[0]);
    }

    static void press(Shell dialog, String text) {
        Workbench.find(dialog, Button.class, b -> text.equals(b.getText())).notifyListeners(SWT.Selection, new Event());
    }
}
