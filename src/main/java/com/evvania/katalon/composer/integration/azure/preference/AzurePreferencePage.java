package com.evvania.katalon.composer.integration.azure.preference;

import com.evvania.katalon.composer.integration.azure.constant.StringConstants;
import com.evvania.katalon.composer.integration.azure.preference.composite.TestArtifactsMappingComposite;
import com.evvania.katalon.integration.azure.model.AzureProjectRef;
import com.evvania.katalon.integration.azure.setting.AzureSettingStore;

import java.io.IOException;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The open project's Azure DevOps settings page: its test artifacts mapping, in a scrolled area that the section
 * resizes when it opens or closes. Restoring the defaults resets the mappings; OK checks and saves them.
 */
public class AzurePreferencePage extends PreferencePage {

    private AzureSettingStore settingStore;

    private TestArtifactsMappingComposite mappingComposite;

    public AzurePreferencePage() {
        setTitle(StringConstants.AZURE_DEVOPS_NAME);
    }

    @Override
    protected Control createContents(Composite parent) {
        settingStore = AzureSettingStore.getStore();
        ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        Composite content = new Composite(scrolledComposite, SWT.NONE);
        content.setLayout(new GridLayout());
        mappingComposite = new TestArtifactsMappingComposite(content, settingStore);
        scrolledComposite.setContent(content);
        scrolledComposite.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        return scrolledComposite;
    }

    @Override
    protected void performDefaults() {
        AzureProjectRef project = settingStore.getIntegratedProject();
        mappingComposite.reset(settingStore.getCredential(), project == null ? "" : project.getId());
        super.performDefaults();
    }

    @Override
    public boolean performOk() {
        if (!mappingComposite.checkValidationBeforeSaving()) {
            return false;
        }
        try {
            mappingComposite.saveToSettingStore();
            return true;
        } catch (IOException e) {
            setErrorMessage(e.getMessage());
            return false;
        }
    }
}
