/*
 * Drives the mobile element inspector dialog from SWT timer callbacks and records what it shows.
 * Each test first queues its UI steps with `when`, which polls a condition on the display thread,
 * and then calls Workbench.open. The assertions after that call rely on the queued steps having
 * run by the time it returns. Setup starts the device server, writes an app description with three
 * screen elements, and opens a project whose repository already holds an object with the name the
 * inspector gives the check box, but with different properties, so capturing it causes a name
 * clash. Steps write texts, and any error, into the shared `seen` list, and the test compares that
 * list in order. Helpers look up controls in the topmost visible shell and scale device
 * coordinates to the canvas.
 */
package com.evvania.katalon.composer.mobile.objectspy.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.controller.FolderController;
import com.evvania.katalon.controller.ObjectRepositoryController;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.repository.MobileElementEntity;
import com.evvania.katalon.entity.repository.WebElementPropertyEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mobile.MobileDeviceServer;
import stubs.workbench.Workbench;

/**
 * The mobile object spy opened through the workbench stand-in on the device stand-in: the screen and its elements,
 * the keyword menu, a test object whose name is taken, the screenshot saved beside a file of its name (one typed
 * without its extension too, and one with another case of it), and the error of an app that cannot start.
 */
class MobileElementInspectorDialogTest {

    /**
     * JUnit creates one static temporary directory for the whole class, and both tests share it.
     * It holds the app description, the project marker, the repository, the server log and every
     * screenshot the first test saves.
     */
    @TempDir
    static Path project;

    /**
     * The dialog is given this server's address through getBaseUrl on every open, so no fixed
     * address is written into the tests.
     */
    static MobileDeviceServer device;

    /**
     * The first test opens this app description on Android and the second opens it on iOS, where
     * it fails to launch.
     */
    static Path app;

    /**
     * Ordered record of texts read inside UI callbacks, plus "error: ..." entries for anything a
     * step throws. It is static and shared, so each test clears it first. Because the final
     * assertEquals compares the whole list, a failure on the UI thread shows up as a mismatch
     * instead of being lost.
     */
    static List<String> seen = new ArrayList<>();

    /**
     * Order matters here: the project marker and repository folder must exist before openProject,
     * and the project must be open before getFolder can resolve the folder that the pre-existing
     * object is saved into.
     */
    @BeforeAll
    static void start() throws Exception {
        Workbench.start();
        device = MobileDeviceServer.start(0, project.resolve("appium.log"));
        // The screen lists, top to bottom, a text view, a checkable check box that is checked, and
        // a button with a resource id. The first test taps the check box at device point (360,
        // 300) and the button at (360, 444).
        app = Files.writeString(project.resolve("shop.json"), "{\"package\":\"com.example.shop\",\"screen\":["
                + "{\"class\":\"android.widget.TextView\",\"text\":\"Sign in\"},"
                + "{\"class\":\"android.widget.CheckBox\",\"text\":\"Remember me\",\"checkable\":true,\"checked\":true},"
                + "{\"class\":\"android.widget.Button\",\"text\":\"Sign in\",\"resource-id\":\"shop:id/sign_in\"}]}");
        Files.createFile(project.resolve("shop.prj"));
        Files.createDirectories(project.resolve("Object Repository"));
        ProjectController.getInstance().openProject(project.toString());
        // This object has the name the inspector gives the check box. Its "checked" is false where
        // the device says true, and it has an extra "tag" property. After the merge, the saved .rs
        // file must keep "legacy" and also contain checked true and an XPATH locator.
        MobileElementEntity existing = new MobileElementEntity();
        existing.setName("CheckBox - Remember me");
        existing.setParentFolder(FolderController.getInstance().getFolder(project.resolve("Object Repository").toString()));
        // The list is wrapped in an ArrayList because List.of returns an unmodifiable list.
        existing.setWebElementProperties(new ArrayList<>(List.of(property("text", "Remember me"),
                property("checked", "false"), property("tag", "legacy"))));
        ObjectRepositoryController.getInstance().updateTestObject(existing);
    }

    /**
     * Stops the device server and closes the project shared by both tests. The first test reads
     * the server log before this runs.
     */
    @AfterAll
    static void stop() {
        device.stop();
        ProjectController.getInstance().closeProject();
    }

    /**
     * Builds a repository property with only its name and value set.
     */
    private static WebElementPropertyEntity property(String name, String value) {
        WebElementPropertyEntity property = new WebElementPropertyEntity();
        property.setName(name);
        property.setValue(value);
        return property;
    }

    /** Runs the steps on the UI thread once the condition holds (at most 10 s on), from whichever loop runs. */
    private static void when(BooleanSupplier condition, Runnable steps) {
        when(condition, steps, 100);
    }

    /**
     * Each attempt reschedules itself 100 ms later with a smaller count. When tries reaches 0, the
     * steps run without checking the condition, so a condition that never holds makes the steps
     * fail, and that failure lands in `seen` instead of hanging the test. A `when` called inside
     * steps only schedules the poll, and the steps carry on. This is how a modal dialog gets
     * answered: the poll is queued before the press that opens the dialog and then runs inside
     * that dialog's loop.
     */
    private static void when(BooleanSupplier condition, Runnable steps, int tries) {
        Workbench.display().timerExec(100, () -> {
            try {
                if (tries == 0 || condition.getAsBoolean()) {
                    steps.run();
                } else {
                    when(condition, steps, tries - 1);
                }
            } catch (Throwable e) {
                // A Throwable thrown on the UI thread, including an AssertionError, would not fail
                // the test, so it is recorded in `seen` as text and surfaces in the final
                // comparison.
                seen.add("error: " + e);
            }
        });
    }

    /** The dialog opened last that shows. */
    private static Shell active() {
        // Goes backwards through getShells and skips disposed or hidden shells. For example, while
        // the name-clash dialog is up it is returned instead of the inspector, so lookups search
        // that dialog. Returns null when no shell is visible.
        Shell[] shells = Workbench.display().getShells();
        for (int i = shells.length - 1; i >= 0; i--) {
            if (!shells[i].isDisposed() && shells[i].isVisible()) {
                return shells[i];
            }
        }
        return null;
    }

    private static <T extends Control> T find(Class<T> type, Predicate<T> test) {
        // Returns null instead of throwing when no shell is visible, so a condition such as
        // button("OK") != null simply keeps waiting.
        return active() == null ? null : Workbench.find(active(), type, test);
    }

    /**
     * SWT's setSelection on a radio button does not clear the other radios and sends no event.
     * This method therefore sets every radio among the siblings itself, true only for the given
     * one.
     */
    private static void select(Button radio) {
        for (Control sibling : radio.getParent().getChildren()) {
            if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0) {
                ((Button) sibling).setSelection(sibling == radio);
            }
        }
    }

    /**
     * "&" mnemonic markers are removed before comparing, so a button labelled "&OK" matches "OK".
     * Returns null when no match is found.
     */
    private static Button button(String text) {
        return find(Button.class, b -> text.equals(b.getText().replace("&", "")));
    }

    /**
     * The status line is taken to be the Label whose GridData spans two columns. If no such label
     * exists, getText throws, and when the call is inside a step, `when` records that error.
     */
    private static String status() {
        return find(Label.class, l -> l.getLayoutData() instanceof GridData
                && ((GridData) l.getLayoutData()).horizontalSpan == 2).getText();
    }

    /** Mouse event on the device view at a point of the device's screen. */
    private static void mouse(Canvas canvas, int type, int button, int x, int y) {
        // The scale is the height of the canvas's grandparent divided by 1280. For example, a
        // 640-pixel-high view gives 0.5, so device point (360, 300) is sent as (180, 150). The
        // event goes straight to the canvas listeners through notifyListeners, not through the OS.
        double scale = canvas.getParent().getParent().getSize().y / 1280.0;
        Event event = new Event();
        event.button = button;
        event.x = (int) Math.round(x * scale);
        event.y = (int) Math.round(y * scale);
        canvas.notifyListeners(type, event);
    }

    /**
     * Reads the text of every item in the canvas's context menu without showing the menu.
     */
    private static List<String> menu(Canvas canvas) {
        return Arrays.stream(canvas.getMenu().getItems()).map(MenuItem::getText).collect(Collectors.toList());
    }

    /**
     * Fires Selection on the first item whose text matches exactly. If no item matches, get()
     * throws NoSuchElementException, which `when` records.
     */
    private static void choose(Canvas canvas, String keyword) {
        Arrays.stream(canvas.getMenu().getItems()).filter(item -> item.getText().equals(keyword)).findFirst().get()
                .notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Everything runs as a single step queued to fire once a "Session..." label appears. Nested
     * `when` calls answer the modal dialogs that the step's button presses open.
     */
    @Test
    void spiesOnTheDeviceRunsKeywordsAndSavesElementsAndScreenshots() throws Exception {
        seen.clear();
        // Both files exist before any save, so every screenshot save runs into a name clash. The
        // second file has an upper-case extension.
        Files.writeString(project.resolve("shot.png"), "an older file");
        Files.writeString(project.resolve("old.PNG"), "an older file");
        when(() -> find(Label.class, l -> l.getText().startsWith("Session")) != null, () -> {
            // The device view is taken to be the canvas whose grandparent is a ScrolledComposite.
            Canvas canvas = find(Canvas.class, c -> c.getParent().getParent() instanceof ScrolledComposite);
            // the check box's middle, then the button's
            mouse(canvas, SWT.MouseMove, 0, 360, 300);
            // A left-button release on the check box selects it. The value of its "checked" row in
            // the properties table comes from the device and is recorded as "true".
            mouse(canvas, SWT.MouseUp, 1, 360, 300);
            seen.add(Arrays.stream(find(Table.class, t -> true).getItems())
                    .filter(item -> item.getText(0).equals("checked")).findFirst().get().getText(1));
            // A right-button press opens the context menu. The check box is checkable, so the menu
            // offers Verify Element Checked, and "true" is recorded.
            mouse(canvas, SWT.MouseDown, 3, 360, 300);
            seen.add(String.valueOf(menu(canvas).contains("Verify Element Checked")));
            // The check box is checked, so the verification passes, and the status line reports it
            // under the name "CheckBox - Remember me".
            choose(canvas, "Verify Element Checked");
            seen.add(status());
            // Capture Object queues the check box for the Add to Object Repository press further
            // down.
            choose(canvas, "Capture Object");
            // The same right-click on the button. The app description does not mark it checkable,
            // so the menu lacks Verify Element Checked and "false" is recorded.
            mouse(canvas, SWT.MouseMove, 0, 360, 444);
            mouse(canvas, SWT.MouseDown, 3, 360, 444);
            seen.add(String.valueOf(menu(canvas).contains("Verify Element Checked")));
            choose(canvas, "Verify Element Text");
            seen.add(status());

            // Queued before the Add press, because that press opens the name-clash dialog modally.
            // The handler records the "already exists" text, picks the merge radio and presses OK.
            when(() -> button("OK") != null, () -> {
                seen.add(find(Label.class, l -> l.getText().contains("already exists")).getText());
                select(button("Merge the changes into the existing object"));
                button("OK").notifyListeners(SWT.Selection, new Event());
            });
            button("Add to Object Repository").notifyListeners(SWT.Selection, new Event());
            // After the merge the status reports a single object under the existing name.
            seen.add(status());

            // the file typed, then the buttons pressed in turn
            for (String[] choice : new String[][] { { "shot.png", "Keep Both" }, { "shot.png", "Replace" },
                    { "old.PNG", "Keep Both" }, { "shot", "OK", "Keep Both" } }) {
                // Each choice is answered once the save dialog's Keep Both button shows. Tracing
                // the four rounds: "shot.png" with Keep Both saves "shot copy.png". "shot.png"
                // with Replace overwrites "shot.png". "old.PNG" with Keep Both saves "old
                // copy.PNG" and keeps the case of the extension. "shot", typed without an
                // extension, first shows a note, and after OK it clashes with shot.png; Keep Both
                // then saves "shot copy(2).png" because "shot copy.png" already exists.
                when(() -> button("Keep Both") != null, () -> {
                    find(Text.class, t -> true).setText(project.resolve(choice[0]).toString());
                    for (int i = 1; i < choice.length; i++) {
                        // The Link text is recorded before every press, so `seen` gets both the
                        // note and the clash prompt for the last choice.
                        seen.add(find(Link.class, l -> true).getText());
                        button(choice[i]).notifyListeners(SWT.Selection, new Event());
                    }
                });
                button("Save Screenshot").notifyListeners(SWT.Selection, new Event());
                seen.add(status());
            }
            // Close ends the dialog, which lets Workbench.open return. The server log is later
            // checked for the DELETE of the session.
            button("Close").notifyListeners(SWT.Selection, new Event());
        });
        // The arguments are the server address, the log path, the platform, and the app
        // description to launch.
        Workbench.open("dialog", MobileElementInspectorDialog.class.getName(), device.getBaseUrl(),
                project.resolve("appium.log").toString(), "Android", app.toString());

        assertEquals(List.of("true", "true", "Verify Element Checked \"CheckBox - Remember me\": passed", "false",
                "Verify Element Text \"Button - Sign in\": text is \"Sign in\"",
                "\"CheckBox - Remember me\" already exists in the folder.",
                "Added 1 object(s): Object Repository/CheckBox - Remember me",
                "A file named \"shot.png\" already exists. Keep both files, replace it, or stop and keep the suggested name?",
                "Screenshot saved to " + project.resolve("shot copy.png"),
                "A file named \"shot.png\" already exists. Keep both files, replace it, or stop and keep the suggested name?",
                "Screenshot saved to " + project.resolve("shot.png"),
                "A file named \"old.PNG\" already exists. Keep both files, replace it, or stop and keep the suggested name?",
                "Screenshot saved to " + project.resolve("old copy.PNG"), "The screenshot will be saved to this file.",
                "A file named \"shot.png\" already exists. Keep both files, replace it, or stop and keep the suggested name?",
                "Screenshot saved to " + project.resolve("shot copy(2).png")), seen);
        // The merged object keeps the legacy "tag" value, gains an XPATH locator under
        // /hierarchy/, and now has checked set to true.
        String merged = Files.readString(project.resolve("Object Repository/CheckBox - Remember me.rs"));
        assertTrue(merged.contains("\"legacy\"") && merged.contains("\"XPATH\": \"/hierarchy/"), merged);
        assertTrue(merged.matches("(?s).*\"checked\",\\s*\"value\": \"true\".*"), merged);
        // Bytes 1 to 3 of a PNG file are the letters "PNG". The loop checks this for every saved
        // file, including shot.png, which held plain text before it was replaced.
        for (String shot : new String[] { "shot copy.png", "shot.png", "old copy.PNG", "shot copy(2).png" }) {
            byte[] png = Files.readAllBytes(project.resolve(shot));
            assertEquals("PNG", new String(png, 1, 3));
        }
        // The logged DELETE of the session shows that closing the dialog ended its device session.
        assertTrue(Files.readString(project.resolve("appium.log")).contains("[HTTP] --> DELETE /session/"));
    }

    @Test
    void anAppThatCannotStartShowsWhyAndHowToTroubleshootOnIOS() throws Exception {
        seen.clear();
        // Queued before the iOS open. Once the error dialog shows Troubleshoot, the handler
        // records the reason. It then queues a handler for the "Installation Instruction" dialog
        // before pressing Troubleshoot, which opens that dialog.
        when(() -> button("Troubleshoot") != null, () -> {
            seen.add(find(Label.class, l -> l.getText().startsWith("Reason")).getText());
            // Inside the instruction dialog, the handler records its title and queues an OK press
            // for when Troubleshoot is visible again. It then cancels, which returns to the error
            // dialog.
            when(() -> active() != null && active().getText().equals("Installation Instruction"), () -> {
                seen.add(active().getText());
                when(() -> button("Troubleshoot") != null,
                        () -> button("OK").notifyListeners(SWT.Selection, new Event()));
                button("Cancel").notifyListeners(SWT.Selection, new Event());
            });
            button("Troubleshoot").notifyListeners(SWT.Selection, new Event());
            // After the error dialog closes, this closes the inspector so the first open returns.
            when(() -> button("Close") != null, () -> button("Close").notifyListeners(SWT.Selection, new Event()));
        });
        // The second argument is an empty log path.
        Workbench.open("dialog", MobileElementInspectorDialog.class.getName(), device.getBaseUrl(), "", "iOS",
                app.toString());
        // For the Android run with an app file that does not exist, the error dialog has OK but no
        // Troubleshoot button, so String.valueOf of the lookup records "null".
        when(() -> button("OK") != null, () -> {
            seen.add(find(Label.class, l -> l.getText().startsWith("Reason")).getText());
            seen.add(String.valueOf(button("Troubleshoot")));
            button("OK").notifyListeners(SWT.Selection, new Event());
            when(() -> button("Close") != null, () -> button("Close").notifyListeners(SWT.Selection, new Event()));
        });
        Workbench.open("dialog", MobileElementInspectorDialog.class.getName(), device.getBaseUrl(), "", "Android",
                project.resolve("none.apk").toString());

        assertEquals(List.of("Reason: An unknown server-side error occurred while processing the command. "
                + "Original error: Unable to launch WebDriverAgent because of xcodebuild failure: xcodebuild failed "
                + "with code 65", "Installation Instruction",
                "Reason: An unknown server-side error occurred while processing the command. Original error: The "
                        + "application at '" + project.resolve("none.apk") + "' does not exist or is not accessible",
                "null"), seen);
    }
}
