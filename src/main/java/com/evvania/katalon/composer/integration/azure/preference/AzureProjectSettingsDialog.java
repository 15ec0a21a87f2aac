package com.evvania.katalon.composer.integration.azure.preference;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Shell;

/**
 * The open project's settings dialog, as far as the Azure DevOps page goes: it holds that page alone.
 */
public class AzureProjectSettingsDialog extends PreferenceDialog {

    public AzureProjectSettingsDialog(Shell parentShell) {
        super(parentShell, new PreferenceManager());
        getPreferenceManager().addToRoot(new PreferenceNode("azure", new AzurePreferencePage()));
    }
}
