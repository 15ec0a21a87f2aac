/*
 * Opens a GuidingPopover anchored to a push button in a small host shell. Each test drives it from
 * a callback queued before the blocking open call, and finds the popover as the last child shell
 * of the workbench shell. A ten-second timer closes each popover so that a failed click cannot
 * hang the test. The first test checks title markup: a tags become clickable links, b becomes
 * bold, and the tags are stripped from the shown text. The second checks that the close glyph asks
 * a confirmation before closing.
 */
package com.evvania.katalon.composer.components.impl.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.workbench.Workbench;

class GuidingPopoverTest {

    /**
     * Shared anchor for every popover, created once in start.
     */
    private static Button target;

    @BeforeAll
    static void start() throws Exception {
        Workbench.start();
        Shell host = new Shell(Workbench.shell());
        host.setLayout(new FillLayout());
        target = new Button(host, SWT.PUSH);
        target.setText("Spy");
        host.setBounds(100, 100, 120, 40);
        host.open();
    }

    private static Shell popoverShell() {
        Shell[] shells = Workbench.shell().getShells();
        // Takes the last child shell, the most recently opened one, which is the popover while it
        // is showing.
        return shells[shells.length - 1];
    }

    private static void clickAtOffset(StyledText text, int offset) {
        Point at = text.getLocationAtOffset(offset);
        // Clicks two pixels right of the character's left edge and halfway down its line, so the
        // click lands inside that character.
        Workbench.click(text, at.x + 2, at.y + text.getLineHeight() / 2);
    }

    @Test
    void linksCallTheirHandlersAndFinishClosesAfterTheNextListener() {
        List<Integer> clicked = new ArrayList<>();
        Consumer<Integer> handler = clicked::add;
        // The two handlers serve the two a links, and each call receives the index of the link
        // that was clicked.
        GuidingPopover popover = new GuidingPopover(Workbench.shell(), "Open <a>docs</a> or <b>x</b> or <a>video</a>",
                List.of(handler, handler), target, SWT.NONE);
        popover.setUseNextButton(true);
        popover.setUseFinishButton(true);
        List<String> events = new ArrayList<>();
        popover.setOnNextListener(e -> events.add("next"));
        String[] shown = new String[1];
        int[] boldAt = new int[1];
        Workbench.later(() -> {
            StyledText title = Workbench.find(popoverShell(), StyledText.class, t -> true);
            shown[0] = title.getText();
            // In "Open docs or x or video", offset 13 is the x that came from the b tag.
            boldAt[0] = title.getStyleRangeAtOffset(13).fontStyle;
            // Offset 19 is inside video (link 1), offset 6 is inside docs (link 0), and offset 1
            // is in the plain word Open, so the clicks record [1, 0].
            clickAtOffset(title, 19);
            clickAtOffset(title, 6);
            clickAtOffset(title, 1);
            // Comparing getClass excludes Canvas subclasses. The plain Canvas wider than 50 pixels
            // is clicked, which must run the next listener and close the popover with code 0.
            Workbench.click(Workbench.find(popoverShell(), Canvas.class, c -> c.getClass() == Canvas.class && c.getSize().x > 50));
        });

        Workbench.display().timerExec(10000, popover::close);
        assertEquals(0, popover.open());
        assertEquals("Open docs or x or video", shown[0]);
        assertEquals(SWT.BOLD, boldAt[0]);
        assertEquals(List.of(1, 0), clicked);
        assertEquals(List.of("next"), events);
    }

    @Test
    void closeGlyphClosesOnlyWhenTheConfirmationAgrees() {
        GuidingPopover popover = new GuidingPopover(Workbench.shell(), "Tip", null, target, SWT.NONE);
        // The first confirmation answer, false, keeps the popover open; the second, true, closes
        // it. Both are consumed, so the list ends empty.
        LinkedList<Boolean> answers = new LinkedList<>(List.of(false, true));
        popover.setBeforeClose(answers::removeFirst);
        Workbench.later(() -> {
            Canvas close = Workbench.find(popoverShell(), Canvas.class, c -> c.getClass() == Canvas.class);
            Workbench.click(close);
            Workbench.click(close);
        });

        Workbench.display().timerExec(10000, popover::close);
        assertEquals(IDialogConstants.CLOSE_ID, popover.open());
        assertEquals(List.of(), answers);
    }
}
