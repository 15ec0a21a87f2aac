/*
 * Checks the return codes of three dialogs. Each test schedules a button or key press with
 * Workbench.later before the blocking open call, so the input runs inside the dialog's event loop.
 * Cancel Generation gives CANCEL, Back and Resume process give OK, Escape gives SWT.DEFAULT, and
 * the Windows desktop dialog's Got it gives 0.
 */
package com.evvania.katalon.composer.components.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.workbench.Workbench;

/**
 * Each dialog returns the code of the button pressed; closing it otherwise is no button.
 */
class DialogsTest {

    @BeforeAll
    static void start() throws Exception {
        Workbench.start();
    }

    private static Object openPressing(String kind, String className, Runnable input, String... args)
            throws Exception {
        // The input is queued before open because open blocks until the dialog closes. result()
        // then yields the value the opened dialog returned.
        Workbench.later(input);
        return Workbench.open(kind, className, args).result();
    }

    private static int cancelGeneration(Runnable input) {
        Workbench.later(input);
        return new CancelGenerationDialog(Workbench.shell(), "Cancel AI Test Generation?", null,
                "All current generated test will be lost", MessageDialog.WARNING, 0, null).open();
    }

    @Test
    void cancelGenerationDialogAnswersCancelBackOrNone() {
        assertEquals(MessageDialog.CANCEL, cancelGeneration(() -> Workbench.press("Cancel Generation")));
        assertEquals(MessageDialog.OK, cancelGeneration(() -> Workbench.press("Back")));
        // Escape closes the dialog without any button, which it reports as SWT.DEFAULT, the value
        // -1.
        assertEquals(SWT.DEFAULT, cancelGeneration(() -> Workbench.key(SWT.ESC)));
    }

    @Test
    void windowsDesktopDialogIsAcknowledged() throws Exception {
        assertEquals(0, openPressing("dialog", WindowsDesktopTestingUnsupportedDialog.class.getName(),
                () -> Workbench.press("Got it")));
    }

    @Test
    void generationCancellationResumesOrCancels() {
        Workbench.later(() -> Workbench.press("Resume process"));
        // The same dialog is opened twice, each time with a new input queued just before open.
        assertEquals(MessageDialog.OK, new TestGenerationCancellationDialog("Sure?", "Resume process").open());
        Workbench.later(() -> Workbench.press("Cancel Generation"));
        assertEquals(MessageDialog.CANCEL, new TestGenerationCancellationDialog("Sure?", "Resume process").open());
    }
}
