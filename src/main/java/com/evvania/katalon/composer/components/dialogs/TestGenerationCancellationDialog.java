package com.evvania.katalon.composer.components.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Asks whether a running test generation is cancelled. {@link #open()} returns CANCEL when the user cancels
 * the generation, OK when the user resumes it, and SWT.DEFAULT when the dialog is closed otherwise.
 */
public class TestGenerationCancellationDialog extends MessageDialog {

    private static final String CANCEL_LABEL = "Cancel Generation";

    private final String resumeButtonLabel;

    public TestGenerationCancellationDialog(String message, String resumeButtonLabel) {
        super(Display.getCurrent().getActiveShell(), CANCEL_LABEL, null, message, WARNING, 0);
        this.resumeButtonLabel = resumeButtonLabel;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, CANCEL, CANCEL_LABEL, false);
        createButton(parent, OK, resumeButtonLabel, true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        setReturnCode(buttonId);
        close();
    }
}
