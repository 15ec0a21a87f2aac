package com.evvania.katalon.composer.integration.azure.preference.composite;

import com.evvania.katalon.composer.integration.azure.constant.StringConstants;
import com.evvania.katalon.integration.azure.setting.ExecutionStatusMapping;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * A table of the test case statuses, each with a list of the Azure outcome it is submitted as. The mappings given
 * are edited in place.
 */
public class StatusMappingTable extends Composite {

    static final String[] AZURE_OUTCOMES = { "Passed", "Failed", "Error", "Blocked", "Aborted", "NotExecuted",
            "NotApplicable", "Inconclusive", "Timeout", "Warning" };

    private final Table table;

    private List<ExecutionStatusMapping> input = new ArrayList<>();

    public StatusMappingTable(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        new TableColumn(table, SWT.NONE).setText(StringConstants.COL_STATUS);
        new TableColumn(table, SWT.NONE).setText(StringConstants.COL_AZURE_OUTCOME);
        table.getColumn(0).setWidth(160);
        table.getColumn(1).setWidth(200);
    }

    public void setInput(List<ExecutionStatusMapping> mappings) {
        input = mappings;
        for (Control editor : table.getChildren()) {
            editor.dispose();
        }
        table.removeAll();
        for (ExecutionStatusMapping mapping : mappings) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setText(0, mapping.getKatalonStatus());
            CCombo outcome = new CCombo(table, SWT.READ_ONLY | SWT.FLAT);
            outcome.setItems(AZURE_OUTCOMES);
            outcome.setText(mapping.getAzureStatus());
            outcome.addListener(SWT.Selection, e -> mapping.setAzureStatus(outcome.getText()));
            TableEditor editor = new TableEditor(table);
            editor.grabHorizontal = true;
            editor.setEditor(outcome, item, 1);
        }
        requestLayout();
    }

    public List<ExecutionStatusMapping> getInput() {
        return input;
    }
}
