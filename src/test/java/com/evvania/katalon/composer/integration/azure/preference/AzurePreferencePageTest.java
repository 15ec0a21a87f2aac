/*
 * Starts a local Azure DevOps server with one project, a token and two test configurations, writes
 * the project's Azure settings to point at it, and opens AzureProjectSettingsDialog. The dialog
 * blocks the test thread, so all edits run in a callback queued with Workbench.later. Any
 * throwable there is stored and the dialog closed, then rethrown after open returns so the test
 * fails instead of hanging. The callback sets the Failed status to Blocked, picks Firefox, and
 * removes the only configuration mapping so saving is refused. It then adds a chrome mapping and
 * saves, and the settings are read back from the project folder.
 */
package com.evvania.katalon.composer.integration.azure.preference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.composer.integration.azure.preference.composite.StatusMappingTable;
import com.evvania.katalon.composer.integration.azure.preference.composite.TestArtifactsMappingComposite;
import com.evvania.katalon.composer.integration.azure.preference.composite.TestConfigurationMappingComposite;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.integration.azure.setting.AzureSettingStore;
import com.evvania.katalon.integration.azure.setting.TestConfigurationMapping;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.azure.AzureDevOpsServer;
import stubs.workbench.Workbench;

/**
 * The Azure settings page, opened in the project's settings dialog by the workbench: the mappings are edited, an
 * empty test configuration mapping is refused, then they are saved.
 */
class AzurePreferencePageTest {

    @TempDir
    Path project;

    private static void select(Control control) {
        // Programmatic select and setText fire no Selection event, so an empty event is sent to
        // run the control's listeners.
        control.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
    }

    private static void choose(CCombo combo, String item) {
        combo.select(combo.indexOf(item));
        select(combo);
    }

    private static Button button(Composite composite, String text) {
        return Workbench.find(composite, Button.class, b -> text.equals(b.getText()));
    }

    @Test
    void mappingsAreEditedCheckedAndSaved() throws Exception {
        // Port 0 lets the server take any free port.
        AzureDevOpsServer azure = AzureDevOpsServer.start(0);
        azure.addAccessToken("pat-2");
        String azureProject = azure.addProject("Shop");
        int chrome = azure.addConfiguration(azureProject, "Chrome");
        int firefox = azure.addConfiguration(azureProject, "Firefox");
        Files.createFile(project.resolve("demo.prj"));
        Files.writeString(Files.createDirectories(project.resolve("settings/internal"))
                .resolve("com.evvania.katalon.integration.azure.properties"),
                "credential={\"serverUrl\":\"" + azure.getOrganizationUrl() + "\",\"token\":\"pat-2\"}\nproject={\"id\":\""
                        + azureProject + "\"}\n");
        ProjectController.getInstance().openProject(project.toString());
        Workbench.start();
        String[] refusal = new String[1];
        Throwable[] failure = new Throwable[1];
        Workbench.later(() -> {
            // At this point the active shell is the settings dialog.
            Shell dialog = Workbench.display().getActiveShell();
            try {
            TestArtifactsMappingComposite section = Workbench.find(dialog, TestArtifactsMappingComposite.class,
                    c -> true);
            // Clicking the section's title label opens the mapping section, and the settle lets
            // its contents lay out.
            Workbench.click(Workbench.find(section, Label.class, l -> l.getText().endsWith("Test artifacts mapping")));
            Workbench.settle(300);
            StatusMappingTable statuses = Workbench.find(section, StatusMappingTable.class, c -> true);
            // The status combo that shows Failed is switched to Blocked.
            choose(Workbench.find(statuses, CCombo.class, c -> "Failed".equals(c.getText())), "Blocked");
            TestConfigurationMappingComposite configurations = Workbench.find(section,
                    TestConfigurationMappingComposite.class, c -> true);
            choose(Workbench.find(configurations, CCombo.class, c -> true), "Firefox");
            // Both choices must mark the section as edited.
            assertTrue(section.hasEditted());
            Workbench.settle(300);
            Workbench.screenshot(dialog, new File("target/azure-mapping-page.png"));

            // FocusIn on the mapping's text gives Remove a row to act on.
            Workbench.find(configurations, Text.class, t -> true).notifyListeners(SWT.FocusIn,
                    new org.eclipse.swt.widgets.Event());
            select(button(configurations, "Remove"));
            // Queued before Apply and Close because the error dialog blocks. 500 ms later the
            // active shell is that error dialog, whose message is captured before OK closes it.
            Workbench.display().timerExec(500, () -> {
                Shell error = Workbench.display().getActiveShell();
                refusal[0] = Workbench.find(error, Label.class, l -> l.getText().startsWith("The settings")).getText();
                select(button(error, "OK"));
            });
            // With no mapping left, saving is refused and the dialog stays open for the next
            // edits.
            select(button(dialog, "Apply and Close"));
            // Adding a row and typing chrome leaves one mapping, so this second Apply and Close
            // saves and closes with code 0.
            select(button(configurations, "Add"));
            Workbench.find(configurations, Text.class, t -> true).setText("chrome");
            select(button(dialog, "Apply and Close"));
            } catch (Throwable e) {
                failure[0] = e;
                e.printStackTrace();
                if (!dialog.isDisposed()) {
                    dialog.close();
                }
            }
        });
        int returnCode = (int) Workbench.open("dialog", AzureProjectSettingsDialog.class.getName()).result();
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        assertEquals(0, returnCode);
        ProjectController.getInstance().closeProject();
        azure.stop();

        assertEquals("The settings cannot be saved. Map at least one run configuration to a test configuration.",
                refusal[0]);
        AzureSettingStore saved = new AzureSettingStore(project.toString());
        // Index 1 of the status mappings is the Failed row changed in the dialog.
        assertEquals("Blocked", saved.getExecutionStatusMappings().get(1).getAzureStatus());
        List<TestConfigurationMapping> mappings = saved.getTestConfigurationMappings();
        // The saved mapping ties the typed name chrome to the Chrome configuration's id.
        assertEquals("[chrome -> " + chrome + "]", mappings.toString());
        // Firefox was added after Chrome and got the larger id, so the two ids differ in the check
        // above.
        assertTrue(firefox > chrome);
    }
}
