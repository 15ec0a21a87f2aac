/*
 * Shows an error dialog for a failed mobile application start. When the run targets an iOS device
 * and the error reason maps to a known issue type, it adds a Troubleshoot button. That button
 * closes the error dialog and opens an installation-instructions box. OK there runs the matching
 * dependency or WebDriverAgent installer, and Cancel reopens the error dialog. The issue type is
 * worked out once in the constructor from errorReason, and every later check uses it.
 */
package com.evvania.katalon.composer.mobile.objectspy.dialog;

import com.evvania.katalon.composer.components.impl.dialogs.MultiStatusErrorDialog;
import com.evvania.katalon.composer.mobile.execution.handler.IosInstallDependenciesHandler;
import com.evvania.katalon.composer.mobile.execution.handler.IosInstallWebDriverAgent;
import com.evvania.katalon.composer.mobile.objectspy.constant.ComposerMobileObjectspyMessageConstants;
import com.evvania.katalon.composer.mobile.objectspy.util.IOSIssueDetective;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ErrorStartMobileApplicationHaveTroubleshootDialog extends MultiStatusErrorDialog {
    private Shell parentShell;

    private Button btnTroubleshoot;

    private IOSIssueDetective.StartIOSErrorType errorType;

    private boolean runWithIOSDevice;

    public ErrorStartMobileApplicationHaveTroubleshootDialog(Shell parentShell, String errorMessage,
            String errorReason, String detailsMessage, boolean runWithIOSDevice) {
        super(parentShell, errorMessage, errorReason, detailsMessage);
        this.parentShell = parentShell;
        this.errorType = IOSIssueDetective.detectIssueFromMessage(errorReason);
        this.runWithIOSDevice = runWithIOSDevice;
    }

    /**
     * Uses the active shell of the current display, so it must be called on the UI thread, where
     * Display.getCurrent() is not null.
     */
    public ErrorStartMobileApplicationHaveTroubleshootDialog(String errorMessage, String errorReason,
            String detailsMessage, boolean runWithIOSDevice) {
        this(Display.getCurrent().getActiveShell(), errorMessage, errorReason, detailsMessage, runWithIOSDevice);
    }

    /**
     * Both button creation and listener registration use this check, so the button is only looked
     * up when it was created.
     */
    private boolean shoudTroubleshootDisplay() {
        return runWithIOSDevice && errorType != IOSIssueDetective.StartIOSErrorType.UNDEFINED;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        if (shoudTroubleshootDisplay()) {
            // Adds a custom-ID button next to the inherited ones. It is not marked as the default
            // button.
            btnTroubleshoot = createButton(parent, 22,
                    ComposerMobileObjectspyMessageConstants.BTN_TROUBLESHOOT, false);
        }
    }

    @Override
    protected void registerControlModifyListeners() {
        super.registerControlModifyListeners();

        // Relies on createButtonsForButtonBar having already run under the same condition;
        // otherwise btnTroubleshoot would still be null.
        if (!shoudTroubleshootDisplay())
            return;

        btnTroubleshoot.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openTroubleshootDialog();
            }
        });
    }

    private void openTroubleshootDialog() {
        String errorMessage = "";
        switch (errorType) {
            case DEPENDENCIES:
                errorMessage = ComposerMobileObjectspyMessageConstants.DIA_ERROR_MSG_DEPENDENCIES_ERROR_WHEN_STARTING;
                break;
            case WEB_DRIVER_AGENT:
                errorMessage = ComposerMobileObjectspyMessageConstants.DIA_ERROR_MSG_WEBDRIVERAGENT_ERROR_WHEN_STARTING;
                break;
            case UNDEFINED:
            default:
                break;
        }

        // An empty message means no instructions exist for this error type, so nothing opens and
        // the error dialog stays up.
        if (errorMessage.isEmpty())
            return;

        MessageDialog dialog = new MessageDialog(parentShell,
                ComposerMobileObjectspyMessageConstants.DIA_TILTE_INSTALLATION_INSTRUCTION, null, errorMessage,
                MessageDialog.INFORMATION, new String[] { DialogButton.OK.getText(), DialogButton.CANCEL.getText() }, 0);
        // The error dialog is closed before the blocking instruction box opens, and is reopened
        // below only on Cancel.
        close();
        // The returned index follows the position in the button label array: 0 is OK and 1 is
        // Cancel. Any other value, such as dismissing the box without a button, becomes UNDEFINED
        // and does nothing.
        DialogButton result = DialogButton.indexOf(dialog.open());
        switch (result) {
            case OK:
                switch (errorType) {
                    case DEPENDENCIES:
                        IosInstallDependenciesHandler dependenciesInstaller = new IosInstallDependenciesHandler();
                        // Each installer runs only if its canExecute check allows it.
                        if (dependenciesInstaller.canExecute())
                            dependenciesInstaller.execute(parentShell);
                        break;
                    case WEB_DRIVER_AGENT:
                        IosInstallWebDriverAgent webDriverAgentInstaller = new IosInstallWebDriverAgent();
                        if (webDriverAgentInstaller.canExecute())
                            webDriverAgentInstaller.execute(parentShell);
                        break;
                    case UNDEFINED:
                    default:
                        break;
                }
                break;
            case CANCEL:
                open();
                break;
            default:
                break;
        }
    }

    /**
     * Each index must match the button's position in the label array passed to the MessageDialog.
     * UNDEFINED has no label and only catches unmatched results.
     */
    private enum DialogButton {
                OK(0, "OK"), CANCEL(1, "Cancel"), UNDEFINED(2, null);
        private int index;

        private String text;

        private DialogButton(int index, String text) {
            this.index = index;
            this.text = text;
        }

        private int getIndex() {
            return this.index;
        }

        private String getText() {
            return this.text;
        }

        /**
         * Scans the constants in order and returns UNDEFINED when no index matches, for example
         * -1.
         */
        public static DialogButton indexOf(int index) {
            for (DialogButton option : DialogButton.values()) {
                if (option.getIndex() == index) {
                    return option;
                }
            }
            return UNDEFINED;
        }
    }
}
