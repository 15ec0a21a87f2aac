/*
 * Shows one wizard page with a text field prefilled from the tree entity's text. Each edit is
 * trimmed and checked, and that one check sets the page's error message, whether the page is
 * complete and the wizard's newNameValue together. newNameValue holds the trimmed name only while
 * it passes, so performFinish succeeds only with a valid name, and callers read the result through
 * getNewNameValue afterwards.
 */
package com.evvania.katalon.composer.components.wizard;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.tree.ITreeEntity;

/**
 * Asks for a new name of a tree entity. The name may be neither blank nor one of the existing names (other than
 * the entity's own).
 */
public class RenameWizard extends Wizard {

    private final ITreeEntity treeEntity;

    private final List<String> existingNames;

    /**
     * Written only by the page's validate on each check; it is null whenever the current text
     * fails.
     */
    private String newNameValue;

    public RenameWizard(ITreeEntity treeEntity, List<String> existingNames) {
        this.treeEntity = treeEntity;
        this.existingNames = existingNames;
        setWindowTitle("Rename");
    }

    @Override
    public void addPages() {
        addPage(new RenamePage());
    }

    @Override
    public boolean performFinish() {
        return newNameValue != null;
    }

    public String getNewNameValue() {
        return newNameValue;
    }

    private class RenamePage extends WizardPage {

        private String originalName;

        RenamePage() {
            super("rename", "Rename", null);
        }

        @Override
        public void createControl(Composite parent) {
            Composite container = new Composite(parent, SWT.NONE);
            container.setLayout(new GridLayout(2, false));
            new Label(container, SWT.NONE).setText("Name");
            Text text = new Text(container, SWT.BORDER);
            text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            // If reading the entity's text throws, the error is logged, originalName stays null
            // and the field stays empty, so the first check reports the empty-name error.
            try {
                originalName = treeEntity.getText();
                text.setText(originalName);
            } catch (Exception e) {
                LoggerSingleton.logError(e);
            }
            text.addModifyListener(e -> validate(text.getText().trim()));
            // Checks once before any edit, so an empty field or a prefilled name that matches
            // another entry starts the page incomplete.
            validate(text.getText().trim());
            setControl(container);
        }

        private void validate(String name) {
            String error = null;
            if (StringUtils.isBlank(name)) {
                error = "The name cannot be empty.";
            } else if (!name.equals(originalName) && existingNames.contains(name)) {
                error = "The name already exists.";
            }
            setErrorMessage(error);
            setPageComplete(error == null);
            newNameValue = error == null ? name : null;
        }
    }
}
