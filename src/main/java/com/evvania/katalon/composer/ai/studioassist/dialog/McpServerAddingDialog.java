/*
 * Collects a new MCP server's name, transport and URL in a titled dialog, and builds the matching
 * server definition when OK is pressed. OK starts disabled, and every edit of the name or URL runs
 * validation again; validation reads the saved MCP settings from the injected agent preferences to
 * reject a duplicate name. The definition is only held here, not saved: a caller reads it through
 * getServer after the dialog returns.
 */
package com.evvania.katalon.composer.ai.studioassist.dialog;

import com.evvania.katalon.ai.core.model.agent.config.McpHttpServerDefinition;
import com.evvania.katalon.ai.core.model.agent.config.McpServerDefinition;
import com.evvania.katalon.ai.core.model.agent.config.McpSseServerDefinition;
import com.evvania.katalon.ai.core.services.IAgentPreferences;

import jakarta.inject.Inject;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Adds an MCP server to the agent: its name (not one of the user's servers yet), its transport (streamable HTTP
 * or HTTP+SSE) and its URL. The agent checks the URL when it connects.
 */
public class McpServerAddingDialog extends TitleAreaDialog {

    /**
     * The combo's item texts; okPressed compares the chosen text with TYPE_SSE, so any other
     * choice gives an HTTP definition.
     */
    public static final String TYPE_HTTP = "HTTP";

    public static final String TYPE_SSE = "SSE";

    /**
     * Filled by injection; validate needs it, so the dialog must be injected before its text
     * fields are edited.
     */
    @Inject
    private IAgentPreferences agentPreferences;

    private Text nameText;

    private Combo typeCombo;

    private Text urlText;

    private McpServerDefinition server;

    public McpServerAddingDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Add MCP Server");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        setTitle("Add MCP Server");
        setMessage("The agent connects to the server and offers its tools to the model.");
        Composite fields = new Composite(area, SWT.NONE);
        fields.setLayout(new GridLayout(2, false));
        fields.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        nameText = field(fields, "Name");
        new Label(fields, SWT.NONE).setText("Type");
        typeCombo = new Combo(fields, SWT.READ_ONLY);
        typeCombo.setItems(TYPE_HTTP, TYPE_SSE);
        // HTTP is the default, and the read-only combo allows only the two listed types; changing
        // the type does not run validation again.
        typeCombo.select(0);
        urlText = field(fields, "URL");
        nameText.addModifyListener(e -> validate());
        urlText.addModifyListener(e -> validate());
        return area;
    }

    private static Text field(Composite parent, String label) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return text;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // Stays disabled until validate first passes, which can't happen while both fields are
        // empty.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
    }

    /**
     * A name and a URL are needed; the name must be new.
     */
    private void validate() {
        // The name is trimmed before the empty and duplicate checks, so " api " clashes with an
        // existing "api"; the URL is only checked for being blank, not for its form.
        String name = nameText.getText().trim();
        String error = null;
        if (name.isEmpty() || urlText.getText().isBlank()) {
            error = "Enter the server's name and URL.";
        } else if (agentPreferences.loadMcpSetting().getServers().stream()
                .anyMatch(each -> name.equals(each.getName()))) {
            error = "There is an MCP server named " + name + " already.";
        }
        setErrorMessage(error);
        getButton(IDialogConstants.OK_ID).setEnabled(error == null);
    }

    @Override
    protected void okPressed() {
        String name = nameText.getText().trim();
        String url = urlText.getText().trim();
        // Both the name and the URL are stored trimmed, which matches what validate checked.
        server = TYPE_SSE.equals(typeCombo.getText()) ? new McpSseServerDefinition(name, url, null)
                : new McpHttpServerDefinition(name, url, null);
        super.okPressed();
    }

    /**
     * Null until OK is pressed, and it stays null when the dialog is cancelled.
     */
    public McpServerDefinition getServer() {
        return server;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }
}
