package com.evvania.katalon.composer.integration.azure.preference.composite;

import com.evvania.katalon.composer.integration.azure.constant.StringConstants;
import com.evvania.katalon.integration.azure.model.AzureTestConfiguration;
import com.evvania.katalon.integration.azure.model.AzureTestConfigurationsRef;
import com.evvania.katalon.integration.azure.setting.TestConfigurationMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * A table of run configurations, each with the Azure test configuration (one of the project's, suggested) its runs
 * are submitted for; rows are added and removed with the buttons beside it. The mappings given are edited in place.
 */
public class TestConfigurationMappingComposite extends Composite {

    private final Table table;

    private List<TestConfigurationMapping> input = new ArrayList<>();

    private AzureTestConfiguration[] suggestions = new AzureTestConfiguration[0];

    private final List<TableEditor> editors = new ArrayList<>();

    public TestConfigurationMappingComposite(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(new GridLayout(2, false));
        setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        new TableColumn(table, SWT.NONE).setText(StringConstants.COL_RUN_CONFIGURATION);
        new TableColumn(table, SWT.NONE).setText(StringConstants.COL_AZURE_TEST_CONFIGURATION);
        table.getColumn(0).setWidth(160);
        table.getColumn(1).setWidth(200);
        Button add = new Button(this, SWT.PUSH);
        add.setText(StringConstants.BTN_ADD);
        add.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        add.addListener(SWT.Selection, e -> {
            input.add(new TestConfigurationMapping(TestConfigurationMapping.ALL,
                    suggestions.length > 0 ? suggestions[0].getId() : null));
            refresh();
        });
        Button remove = new Button(this, SWT.PUSH);
        remove.setText(StringConstants.BTN_REMOVE);
        remove.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        remove.addListener(SWT.Selection, e -> {
            int row = table.getSelectionIndex();
            if (row >= 0) {
                input.remove(row);
                refresh();
            }
        });
    }

    /**
     * @param suggestions the project's test configurations; null when they could not be had
     */
    public void setInput(List<TestConfigurationMapping> mappings, AzureTestConfigurationsRef suggestions) {
        input = mappings;
        this.suggestions = suggestions != null ? suggestions.getValue() : new AzureTestConfiguration[0];
        refresh();
    }

    public List<TestConfigurationMapping> getInput() {
        return input;
    }

    private void refresh() {
        for (TableEditor tableEditor : editors) {
            tableEditor.dispose();
        }
        editors.clear();
        for (Control editor : table.getChildren()) {
            editor.dispose();
        }
        table.removeAll();
        for (TestConfigurationMapping mapping : input) {
            TableItem item = new TableItem(table, SWT.NONE);
            Text runConfiguration = new Text(table, SWT.NONE);
            runConfiguration.setText(Objects.toString(mapping.getRunConfiguration(), ""));
            runConfiguration.addListener(SWT.Modify, e -> mapping.setRunConfiguration(runConfiguration.getText()));
            edit(item, 0, runConfiguration);
            CCombo testConfiguration = new CCombo(table, SWT.READ_ONLY | SWT.FLAT);
            for (AzureTestConfiguration suggestion : suggestions) {
                testConfiguration.add(suggestion.getName());
                if (suggestion.getId().equals(mapping.getAzureTestConfigurationId())) {
                    testConfiguration.select(testConfiguration.getItemCount() - 1);
                }
            }
            testConfiguration.addListener(SWT.Selection, e -> mapping.setAzureTestConfigurationId(
                    suggestions[testConfiguration.getSelectionIndex()].getId()));
            edit(item, 1, testConfiguration);
        }
        requestLayout();
    }

    private void edit(TableItem item, int column, Control control) {
        control.addListener(SWT.FocusIn, e -> table.setSelection(item));
        TableEditor editor = new TableEditor(table);
        editors.add(editor);
        editor.grabHorizontal = true;
        editor.setEditor(control, item, column);
    }
}
