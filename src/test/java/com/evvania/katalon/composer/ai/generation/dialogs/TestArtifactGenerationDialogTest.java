/*
 * Exercises TestArtifactGenerationDialog from the user's side: picking endpoints, following the
 * status label while the job generates, then reviewing and adding test cases. The tests key their
 * waits on the visible status label that status() reads, and they control how long generation
 * takes through the fixture server. One test feeds the dialog an endpoint the specification lacks,
 * and it checks that nothing is written. The last test submits a specification straight to the
 * generation controller and checks the name of the test case that comes back.
 */
package com.evvania.katalon.composer.ai.generation.dialogs;

import static com.evvania.katalon.composer.ai.GenerationFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.evvania.katalon.ai.core.model.ApiEndpoint;
import com.evvania.katalon.ai.core.model.TestArtifactGenerationTask;
import com.evvania.katalon.ai.core.services.ITestArtifactGenerationController;
import com.evvania.katalon.composer.ai.GenerationFixture;
import com.evvania.katalon.controller.TestCaseController;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.session.services.PlatformFixture;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.workbench.Workbench;

/**
 * The test-artifact panels in their host dialog; the monitoring job generates through the platform stand-in.
 */
class TestArtifactGenerationDialogTest {

    /**
     * The same dated folder name the dialog uses, in yyMMdd form.
     */
    private static final String AI_FOLDER = "AI-Generated - " + new SimpleDateFormat("yyMMdd").format(new Date());

    @BeforeEach
    void start() throws Exception {
        GenerationFixture.start();
    }

    /**
     * Returns the first visible label in the active shell whose text starts with a known status
     * prefix, or "" so that the equals checks in waits never meet null.
     */
    private static String status() {
        return ui(() -> {
            Label label = Workbench.find(Display.getDefault().getActiveShell(), Label.class,
                    l -> l.isVisible() && l.getText().matches("(Checking|Connected|Generat|The tests|Cannot).*"));
            return label == null ? "" : label.getText();
        });
    }

    @Test
    void pickEndpointsSubmitMonitorReviewAndAdd() throws Exception {
        // A 6 s generation keeps each status on screen long enough to be waited on.
        PlatformFixture.server.setGenerationMillis(6000);
        Object result = run(() -> Workbench.open("dialog", TestArtifactGenerationDialog.class.getName()).result(), () -> {
            waitFor("the endpoints", () -> button("Generate tests") != null);
            check("Select all", false);
            assertFalse(ui(() -> button("Generate tests").isEnabled()), "no endpoint picked");
            check("List pets", true);
            check("Create pet", true);
            screenshot("artifact-generation-1-endpoints");
            press("Generate tests");
            // With two endpoints picked, the status first reports the task for both, then progress
            // as 1 of 2.
            waitFor("the task", () -> status().equals("Generating tests for 2 endpoints..."));
            screenshot("artifact-generation-2-submitted");
            waitFor("the first endpoint", () -> status().equals("Generated tests for 1 of 2 endpoints."));
            waitFor("the review", () -> button("Add") != null);
            // The review label must name the dated folder the test cases go to.
            assertNotNull(ui(() -> Workbench.find(Display.getDefault().getActiveShell(), Label.class,
                    l -> l.getText().equals("Select test cases to add to folder " + AI_FOLDER + " and review:"))));
            // The unticked 400 case must not be saved, as the final check confirms.
            check("Create a pet returns 400", false);
            screenshot("artifact-generation-3-review");
            press("Add");
            return null;
        });
        assertEquals(Window.OK, result);
        TestCaseEntity saved = TestCaseController.getInstance()
                .getTestCaseByDisplayId("Test Cases/" + AI_FOLDER + "/List pets/List all pets returns 200");
        // The saved script names the endpoint's Object Repository object, and the .tc file carries
        // the API_Test_Generation tag.
        assertTrue(new String(saved.getScriptContents()).contains("// Test object: Object Repository/Petstore/List pets\n"));
        assertTrue(Files.readString(project.resolve("Test Cases/" + AI_FOLDER + "/Create pet/Create a pet returns 201.tc"))
                .contains("\"tag\": \"API_Test_Generation\""));
        assertFalse(new File(project.toFile(), "Test Cases/" + AI_FOLDER + "/Create pet/Create a pet returns 400.tc").exists());
    }

    @Test
    void anEndpointTheSpecificationLacksIsRefused() throws Exception {
        Object result = run(() -> Workbench.open("dialog", TestArtifactGenerationDialog.class.getName()).result(), () -> {
            waitFor("the endpoints", () -> button("Generate tests") != null);
            check("Select all", false);
            check("Health check", true);
            press("Generate tests");
            // Health check is not in the specification, so the status reports failure instead of
            // progress.
            waitFor("the refusal", () -> status().equals("The tests could not be generated. Please try again."));
            screenshot("artifact-generation-4-refused");
            press("Cancel");
            return null;
        });
        assertEquals(Window.OK, result);
        // The refusal writes nothing: no Test Cases folder is created.
        assertFalse(new File(project.toFile(), "Test Cases").exists());
    }

    @Test
    void aSpecificationIsSentAsWritten() throws Exception {
        // With no delay, the test case is read straight after the task is submitted.
        PlatformFixture.server.setGenerationMillis(0);
        ITestArtifactGenerationController controller = PlatformFixture.get(ITestArtifactGenerationController.class);
        TestArtifactGenerationTask task = controller.submitTask("{\"paths\":{\"/pets\":{\"get\":{\"summary\":"
                + "\"Lister les animaux à adopter\",\"responses\":{\"200\":{\"description\":\"OK\"}}}}}}",
                List.of(new ApiEndpoint("GET", "/pets")), List.of());
        // The summary, with its non-ASCII characters, comes back unchanged in the name, followed
        // by " returns 200".
        assertEquals("Lister les animaux à adopter returns 200", controller.getEndpoint(task.getId(),
                task.getEndpoints().get(0).getId()).getTestCases().get(0).getName());
    }
}
