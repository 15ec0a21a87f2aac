/*
 * Prepares what the generation UI tests need and gives them helpers for working SWT screens. start
 * signs in through PlatformFixture and starts the workbench. It then rebuilds a project under
 * target/genai-project that holds an OpenAPI specification and a Petstore collection of four
 * request files, selects that collection, and stores the API key and the KatOne token. run opens a
 * screen on the calling thread while a second thread acts as the user. That user reaches widgets
 * through ui, which runs code on the UI thread; waitFor, press, check and screenshot are built on
 * ui. project is static state that start sets.
 */
package com.evvania.katalon.composer.ai;

import com.evvania.katalon.api.AuthManager;
import com.evvania.katalon.session.core.services.ISessionManager;
import com.evvania.katalon.session.core.services.ISessionService;
import com.evvania.katalon.session.services.PlatformFixture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import stubs.workbench.Workbench;

/**
 * A signed-in user on the platform stand-in, the workbench with a project holding an OpenAPI collection selected
 * (List pets, Create pet, Show pet by id, and Health check, which the specification lacks), and a user who works
 * the screens from another thread while the UI thread runs them.
 */
public final class GenerationFixture {

    public static final String SPEC = "{\"openapi\":\"3.0.0\",\"servers\":[{\"url\":\"http://127.0.0.1:9/v1\"}],"
            + "\"paths\":{\"/pets\":{\"get\":{\"summary\":\"List all pets\",\"responses\":{\"200\":{},\"default\":{}}},"
            + "\"post\":{\"summary\":\"Create a pet\",\"requestBody\":{},\"responses\":{\"201\":{},\"400\":{}}}},"
            + "\"/pets/{petId}\":{\"get\":{\"summary\":\"Info for a specific pet\",\"responses\":{\"200\":{},\"404\":{}}}}}}";

    /**
     * Absolute path of the project directory; null until start runs.
     */
    public static Path project;

    private GenerationFixture() {
    }

    /** Starts everything with a new project and selects its collection. */
    public static void start() throws Exception {
        PlatformFixture.start();
        Workbench.start();
        project = Paths.get("target", "genai-project").toAbsolutePath();
        // The directory is deleted first because Files.createFile below throws when the project
        // file already exists.
        FileUtils.deleteDirectory(project.toFile());
        Path collection = project.resolve("Object Repository/Petstore");
        Files.createDirectories(collection);
        Files.createDirectories(project.resolve("OpenAPI Specification"));
        Files.createFile(project.resolve("petshop.prj"));
        Files.writeString(project.resolve("OpenAPI Specification/petstore.json"), SPEC);
        // The folder metadata links the collection to petstore.json by file name.
        Files.writeString(collection.resolve(".folder.json"),
                "{\"type\":\"ApiCollectionEntity\",\"openApiSpecFileName\":\"petstore.json\"}");
        // Each row is a request name, HTTP method and path; each row becomes one .rs file named
        // after the request.
        for (String[] request : new String[][] { { "List pets", "GET", "/pets" }, { "Create pet", "POST", "/pets" },
                { "Show pet by id", "GET", "/pets/{petId}" }, { "Health check", "GET", "/health" } }) {
            Files.writeString(collection.resolve(request[0] + ".rs"), "{\"type\":\"WebServiceRequestEntity\","
                    + "\"restRequestMethod\":\"" + request[1] + "\",\"path\":\"" + request[2] + "\"}");
        }
        Workbench.context().set(IServiceConstants.ACTIVE_SELECTION, Workbench.select(collection.toFile()));
        AuthManager.getInstance().setApiKey(PlatformFixture.API_KEY);
        ISessionManager sessions = PlatformFixture.get(ISessionManager.class);
        sessions.authenticateWithApiKey(PlatformFixture.API_KEY, PlatformFixture.organizationId);
        PlatformFixture.get(ISessionService.class).saveKatOneToken(sessions.getKatOneToken());
        PlatformFixture.server.setGenerationMillis(0);
    }

    /** Works the screens on another thread while the UI thread opens the screen; a failure of either is thrown. */
    public static Object run(Callable<Object> open, Callable<Void> user) throws Exception {
        AtomicReference<Exception> failure = new AtomicReference<>();
        // The user thread records its first failure and never rethrows it itself.
        Thread thread = new Thread(() -> {
            try {
                user.call();
            } catch (Exception | AssertionError e) {
                // An AssertionError is wrapped in an Exception, because the reference holds only
                // Exception.
                failure.set(e instanceof Exception ex ? ex : new Exception(e));
                // Disposing every shell on the UI thread lets open.call() return instead of
                // waiting on a screen the failed user will never close.
                Display.getDefault().asyncExec(() -> {
                    for (Shell shell : Workbench.shell().getShells()) {
                        shell.dispose();
                    }
                });
            }
        });
        thread.start();
        Object result = open.call();
        // The join waits at most 60 seconds; a failure the user thread records after that is not
        // reported.
        thread.join(60000);
        if (failure.get() != null) {
            throw failure.get();
        }
        return result;
    }

    public static <T> T ui(Callable<T> callable) {
        AtomicReference<T> result = new AtomicReference<>();
        // syncExec blocks the caller until the callable has run on the UI thread. Checked
        // exceptions come back as IllegalStateException.
        Display.getDefault().syncExec(() -> {
            try {
                result.set(callable.call());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get();
    }

    /** Waits (up to 40 s) until the condition, checked on the UI thread, holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws InterruptedException {
        // 400 checks with 100 ms pauses give the 40-second limit.
        for (int i = 0; i < 400; i++) {
            if (Boolean.TRUE.equals(ui(condition))) {
                return;
            }
            Thread.sleep(100);
        }
        // The active shell's title in the message shows which screen was open at the timeout.
        throw new AssertionError("Timed out waiting for " + what + " in " + ui(() -> title()));
    }

    public static String title() {
        Shell shell = Display.getDefault().getActiveShell();
        return shell == null ? null : shell.getText();
    }

    public static Button button(String text) {
        Shell shell = Display.getDefault().getActiveShell();
        // Matches only visible buttons whose text is exactly equal; returns null when there is no
        // active shell or no match.
        return shell == null ? null : Workbench.find(shell, Button.class, b -> text.equals(b.getText()) && b.isVisible());
    }

    /** Clicks the shown button through the X server, as the user would. */
    public static void press(String text) throws InterruptedException {
        // Waits until the button both exists and is enabled.
        waitFor("button " + text, () -> button(text) != null && button(text).isEnabled());
        ui(() -> {
            Button button = button(text);
            Rectangle size = button.getBounds();
            // The cursor moves to the button's centre in display coordinates, then a left-button
            // press and release are posted as OS events, so the button's own listeners run as on a
            // real click.
            Display.getDefault().setCursorLocation(button.toDisplay(size.width / 2, size.height / 2));
            for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
                Event event = new Event();
                event.type = type;
                event.button = 1;
                Display.getDefault().post(event);
            }
            return null;
        });
        // Gives the posted events time to be handled before the caller goes on.
        Thread.sleep(300);
    }

    /** Checks or unchecks the first row of the shown tree whose label starts with the text, as a click would. */
    public static void check(String text, boolean checked) {
        ui(() -> {
            // Uses the first visible tree in the active shell.
            Tree tree = Workbench.find(Display.getDefault().getActiveShell(), Tree.class, Tree::isVisible);
            TreeItem item = find(tree.getItems(), text);
            item.setChecked(checked);
            Event event = new Event();
            event.detail = SWT.CHECK;
            event.item = item;
            // setChecked alone notifies no listener, so a Selection event with CHECK detail is
            // sent as a checkbox click would send it.
            tree.notifyListeners(SWT.Selection, event);
            return null;
        });
    }

    /**
     * Depth-first, pre-order search on each label's trimmed text by prefix. It returns the first
     * match and null when none matches.
     */
    private static TreeItem find(TreeItem[] items, String text) {
        for (TreeItem item : items) {
            if (item.getText().trim().startsWith(text)) {
                return item;
            }
            TreeItem found = find(item.getItems(), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Writes what the active shell shows to target/screens/NAME.png. */
    public static void screenshot(String name) throws InterruptedException {
        Thread.sleep(500);
        ui(() -> {
            // Creates target/screens when it is missing.
            new File("target/screens").mkdirs();
            Workbench.screenshot(Display.getDefault().getActiveShell(), new File("target/screens/" + name + ".png"));
            return null;
        });
    }
}
