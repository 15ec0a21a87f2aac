/*
 * Builds a checkable table from the agent settings loaded when the dialog area is created, with
 * one row per always-approved tool of each MCP server. Each row is labelled with the server's
 * title from the MCP setting if that title is not blank, and with the server name otherwise. On
 * Reset, each checked row removes its tool from the approved list of every server setting with
 * that name. The caller reads the edited settings and the count afterwards, since nothing is saved
 * here.
 */
package com.evvania.katalon.composer.ai.studioassist.dialog;

import com.evvania.katalon.ai.core.model.agent.AgentSetting;
import com.evvania.katalon.ai.core.model.agent.config.McpServerDefinition;
import com.evvania.katalon.ai.core.model.agent.config.McpServerSetting;
import com.evvania.katalon.ai.core.model.agent.config.McpSetting;
import com.evvania.katalon.ai.core.services.IAgentPreferences;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lists the tools the user approved always, by MCP server; the checked ones lose their approval, so the agent asks
 * again before it calls them.
 */
public class McpToolApprovalResetDialog extends TitleAreaDialog {

    /**
     * Must be injected before the dialog area is created, because createDialogArea loads the
     * settings through it.
     */
    @Inject
    private IAgentPreferences agentPreferences;

    private final McpSetting mcpSetting;

    /**
     * Null until createDialogArea runs; okPressed then edits this same object in place.
     */
    private AgentSetting agentSetting;

    private Table table;

    /**
     * Number of rows checked when Reset was pressed; it stays zero if the dialog is cancelled,
     * because okPressed never runs.
     */
    private int noOfResetTools;

    public McpToolApprovalResetDialog(Shell parentShell, McpSetting mcpSetting) {
        super(parentShell);
        this.mcpSetting = mcpSetting;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Reset Tool Approval");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        agentSetting = agentPreferences.loadAgentSetting();
        setTitle("Reset Tool Approval");
        table = new Table(area, SWT.CHECK | SWT.BORDER);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        for (McpServerSetting serverSetting : agentSetting.getMcpServerSettings()) {
            for (String tool : serverSetting.getApprovedTools()) {
                TableItem item = new TableItem(table, SWT.NONE);
                item.setText(getServerLabel(serverSetting.getServer()) + ": " + tool);
                // Keeps the server name and tool apart so okPressed can match on the server name;
                // the label may show a title instead of the name.
                item.setData(new String[] { serverSetting.getServer(), tool });
            }
        }
        setMessage(table.getItemCount() == 0 ? "No tool is approved always."
                : "Check the tools the agent should ask for again.");
        return area;
    }

    /**
     * Example: server "fs" with a definition titled "Files" shows as "Files: read"; a blank title,
     * or no definition named "fs", shows "fs".
     */
    private String getServerLabel(String server) {
        return mcpSetting.getServers().stream().filter(each -> server.equals(each.getName())).findFirst()
                .map(McpServerDefinition::getTitle).filter(StringUtils::isNotBlank).orElse(server);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Reset", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        noOfResetTools = 0;
        for (TableItem item : table.getItems()) {
            if (item.getChecked()) {
                String[] serverTool = (String[]) item.getData();
                // Every setting whose server matches loses the tool, so duplicate settings for one
                // server are all edited.
                agentSetting.getMcpServerSettings().stream()
                        .filter(setting -> serverTool[0].equals(setting.getServer())).forEach(setting -> {
                            // Removes from a copy and sets the copy back, so the returned list is
                            // never edited itself; remove drops only the first equal entry.
                            List<String> approved = new ArrayList<>(setting.getApprovedTools());
                            approved.remove(serverTool[1]);
                            setting.setApprovedTools(approved);
                        });
                noOfResetTools++;
            }
        }
        // Closes with OK only after the edits, so a caller that sees OK can read the changed
        // settings.
        super.okPressed();
    }

    /**
     * The agent settings with the checked tools no longer approved.
     */
    public AgentSetting getAgentSetting() {
        return agentSetting;
    }

    public int getNoOfResetTools() {
        return noOfResetTools;
    }
}
