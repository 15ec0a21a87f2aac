package com.evvania.katalon.composer.components.dialogs;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The wizard dialog of the composer, without the help button.
 */
public class CWizardDialog extends WizardDialog {

    public CWizardDialog(Shell parentShell, IWizard wizard) {
        super(parentShell, wizard);
        setHelpAvailable(false);
    }
}
