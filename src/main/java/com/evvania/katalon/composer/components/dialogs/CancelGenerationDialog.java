/*
 * A confirmation dialog with two fixed buttons that replace the button labels given to the
 * constructor; Back returns OK and Cancel Generation returns CANCEL.
 */
package com.evvania.katalon.composer.components.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class CancelGenerationDialog extends MessageDialog {

    private static final int BACK_ID = 14;

    private static final String CANCEL_LABEL = "Cancel Generation";

    private static final String BACK_LABEL = "Back";

    public CancelGenerationDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage,
            int dialogImageType, int defaultIndex, String[] dialogButtonLabels) {
        super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, defaultIndex,
                dialogButtonLabels);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, CANCEL, CANCEL_LABEL, false);
        // Back is the default button, so pressing Enter goes back rather than cancelling.
        createButton(parent, BACK_ID, BACK_LABEL, true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Back maps to OK, so a caller checking the result of open() sees OK when generation
        // should continue; other ids leave the dialog open.
        if (buttonId == BACK_ID) {
            setReturnCode(OK);
            close();
        } else if (buttonId == CANCEL) {
            setReturnCode(CANCEL);
            close();
        }
    }
}
