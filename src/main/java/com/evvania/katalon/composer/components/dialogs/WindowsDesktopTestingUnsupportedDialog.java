/*
 * A JFace message dialog whose title, text and single button label come from shared message
 * constants.
 */
package com.evvania.katalon.composer.components.dialogs;

import com.evvania.katalon.constants.GlobalMessageConstants;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class WindowsDesktopTestingUnsupportedDialog extends MessageDialog {

    public WindowsDesktopTestingUnsupportedDialog(Shell parentShell) {
        // Kind NONE with a null image shows no icon; index 0 makes the lone button the default.
        super(parentShell, GlobalMessageConstants.WINDOWS_DESKTOP_TESTING_UNSUPPORTED_DIALOG_TITLE, null,
                GlobalMessageConstants.WINDOWS_DESKTOP_TESTING_UNSUPPORTED_DIALOG_CONTENT, MessageDialog.NONE,
                new String[] { GlobalMessageConstants.ACKNOWLEDGE }, 0);
    }

}
