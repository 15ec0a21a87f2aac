/*
 * Drives the AI test-generation wizard from the user's side and then checks what it wrote to the
 * project. Each user callback waits for a page title or label before it presses anything, so every
 * press acts on the page that has just appeared. The first two tests run the wizard through
 * openWizard and then inspect the dated folders under Test Cases and Scripts. The third test
 * bypasses the UI and calls the step controller, reaching its private members through reflection.
 * After all the tests, the generation provider's base URL is set back to null.
 */
package com.evvania.katalon.composer.ai.generation;

import static com.evvania.katalon.composer.ai.GenerationFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.evvania.katalon.api.ApiServiceManager;
import com.evvania.katalon.composer.ai.GenerationFixture;
import com.evvania.katalon.composer.ai.generation.controller.GenerateTestCasesStepController;
import com.evvania.katalon.composer.ai.generation.handlers.GenerateTestCasesHandler;
import com.evvania.katalon.composer.ai.generation.integration.TestCaseGenerator;
import com.evvania.katalon.controller.FolderController;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.controller.TestCaseController;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.session.services.PlatformFixture;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.workbench.Workbench;

/**
 * The AI test generation wizard on an OpenAPI collection, generating through the platform stand-in.
 */
class GenerateTestCasesWizardTest {

    /**
     * Computed once, when the class loads; yyMMdd gives six digits, two each for year, month and
     * day, matching the folder name the wizard picks.
     */
    private static final String AI_FOLDER = "AI-Generated - " + new SimpleDateFormat("yyMMdd").format(new Date());

    @BeforeEach
    void start() throws Exception {
        // Runs before every test, so each test starts from the state GenerationFixture.start()
        // sets up.
        GenerationFixture.start();
    }

    @AfterAll
    static void unroute() {
        // The provider belongs to the ApiServiceManager singleton, which outlives this class, so
        // its base URL is cleared here rather than after each test.
        ApiServiceManager.getInstance().getGenAiService().getProvider().setBaseUrl(null);
    }

    /**
     * Opens the generation handler through Workbench and gives run the callback that acts as the
     * user; the value returned is the handler's result, which the tests compare with an
     * IDialogConstants id.
     */
    private static Object openWizard(Callable<Void> user) throws Exception {
        return run(() -> Workbench.open("handler", GenerateTestCasesHandler.class.getName()).result(), user);
    }

    /**
     * Returns the text of a visible control of the given type in the active shell whose text
     * starts with start, or null; the lookup runs through ui.
     */
    private static String text(Class<? extends org.eclipse.swt.widgets.Control> type, String start) {
        return ui(() -> {
            // The predicate casts anything that is not a Label to StyledText, so type must be one
            // of those two.
            var found = Workbench.find(Display.getDefault().getActiveShell(), type, c -> c.isVisible()
                    && (c instanceof Label l ? l.getText() : ((StyledText) c).getText()).startsWith(start));
            // find returns the control, so its text is read again here to give a string.
            return found == null ? null : found instanceof Label l ? l.getText() : ((StyledText) found).getText();
        });
    }

    @Test
    void generateCancelGenerateAgainAndSave() throws Exception {
        Object result = openWizard(() -> {
            waitFor("the wizard", () -> "Select endpoints".equals(title()));
            // Unticking Select all first leaves only the two endpoints ticked next.
            check("Select all", false);
            check("List pets", true);
            check("Show pet by id", true);
            screenshot("wizard-1-endpoints");
            // A 60 s generation keeps the generating page up long enough to press Back and reach
            // the cancel dialog.
            PlatformFixture.server.setGenerationMillis(60000);
            press("Generate tests");
            waitFor("generation", () -> text(Label.class, "Generating test scripts") != null);
            screenshot("wizard-2-generating");
            press("Back");
            waitFor("the cancel dialog", () -> "Cancel AI Test Generation?".equals(title()));
            screenshot("wizard-3-cancel");
            press("Cancel Generation");
            waitFor("the endpoints again", () -> "Select endpoints".equals(title()));
            // With no delay, the second run reaches the test case page at once.
            PlatformFixture.server.setGenerationMillis(0);
            press("Generate tests");
            waitFor("the generated test cases", () -> "Select test cases".equals(title()));
            assertEquals("Successfully generated 3 test cases using AI", text(StyledText.class, "Successfully"));
            // Three test cases were generated; unticking one leaves 2 to add, which the success
            // label confirms.
            check("Info for a specific pet returns 404", false);
            screenshot("wizard-4-testcases");
            press("Add");
            waitFor("the success dialog", () -> button("OK") != null);
            assertNotNull(text(Label.class, "2 test cases generated using AI have been added"));
            screenshot("wizard-5-success");
            press("OK");
            return null;
        });
        // OK_ID shows the wizard closed through the success dialog's OK.
        assertEquals(IDialogConstants.OK_ID, result);
        Path scripts = project.resolve("Scripts").resolve(AI_FOLDER);
        // The script saved for the 200 case is compared in full, including the request URL built
        // from the /pets path.
        assertEquals("// GET /pets: List all pets - expects 200 \n"
                + "def connection = (HttpURLConnection) new URL('http://127.0.0.1:9/v1/pets').openConnection()\n"
                + "connection.requestMethod = 'GET'\nassert connection.responseCode == 200\n",
                new String(TestCaseController.getInstance().getTestCaseByDisplayId("Test Cases/" + AI_FOLDER
                        + "/List pets/List all pets returns 200").getScriptContents()));
        // Only the first file in the test case's script folder is read; it must request the path
        // with the id 1.
        try (var files = Files.list(scripts.resolve("Show pet by id/Info for a specific pet returns 200"))) {
            assertTrue(Files.readString(files.findFirst().orElseThrow()).contains("/v1/pets/1').openConnection()"));
        }
        FolderEntity aiFolder = FolderController.getInstance().getFolder(project.resolve("Test Cases/" + AI_FOLDER).toString());
        // Only the two ticked endpoints get folders, listed in this order.
        assertEquals(java.util.List.of("List pets", "Show pet by id"), FolderController.getInstance().getChildrenNames(aiFolder));
        // The unticked case must leave neither a .tc file nor any script; File.list() returns null
        // when the folder does not exist, so both null and empty pass.
        assertFalse(new File(project.toFile(), "Test Cases/" + AI_FOLDER + "/Show pet by id/Info for a specific pet returns 404.tc").exists());
        String[] scriptsLeftOut = scripts.resolve("Show pet by id/Info for a specific pet returns 404").toFile().list();
        assertTrue(scriptsLeftOut == null || scriptsLeftOut.length == 0, "no script of the test case left out");
    }

    @Test
    void noEndpointAnEndpointTheSpecificationLacksANameClashAndACancelAfterAnEarlierSession() throws Exception {
        // An earlier session's folder under AI_FOLDER, holding Create pet and one test case, is
        // made first, so the name AI_FOLDER is already taken.
        FolderEntity root = FolderController.getInstance().getTestCaseRoot(ProjectController.getInstance().getCurrentProject());
        FolderEntity earlier = FolderController.getInstance().addNewFolder(
                FolderController.getInstance().addNewFolder(root, AI_FOLDER), "Create pet");
        TestCaseController.getInstance().newTestCase(earlier, "Create a pet returns 201");
        // Because AI_FOLDER is taken, this session is expected under the same name with " (1)"
        // added.
        File session = new File(project.toFile(), "Test Cases/" + AI_FOLDER + " (1)/Create pet");
        Object result = openWizard(() -> {
            waitFor("the wizard", () -> "Select endpoints".equals(title()));
            check("Select all", false);
            // With no endpoint ticked, Generate tests stays disabled.
            assertFalse(ui(() -> button("Generate tests").isEnabled()), "no endpoint picked");
            check("Create pet", true);
            // Health check is not in the specification, so its generation fails and is shown as
            // "(0/0)".
            check("Health check", true);
            press("Generate tests");
            waitFor("the failure", () -> button("Continue anyway") != null);
            assertNotNull(text(Label.class, "Errors have occurred"));
            assertNotNull(text(Label.class, "Health check (0/0)"));
            screenshot("wizard-6-error");
            // Continue anyway goes on with the endpoint that did generate, giving the 2 test cases
            // checked next.
            press("Continue anyway");
            waitFor("the generated test cases", () -> "Select test cases".equals(title()));
            assertEquals("Successfully generated 2 test cases using AI", text(StyledText.class, "Successfully"));
            // The session folder already exists before Add is pressed.
            assertTrue(session.isDirectory(), "the session's own folder, with the endpoint that was generated");
            // A test case created here with a name the session will save makes Add fail with the
            // "Cannot add test cases" dialog.
            TestCaseController.getInstance().newTestCase(FolderController.getInstance().getFolder(session.toString()),
                    "Create a pet returns 400");
            press("Add");
            waitFor("the failure dialog", () -> "Cannot add test cases".equals(title()));
            screenshot("wizard-7-failure");
            // The first Back closes the failure dialog; the next two lead back to the cancel
            // dialog.
            press("Back");
            waitFor("the test cases again", () -> "Select test cases".equals(title()));
            press("Back");
            press("Back");
            press("Cancel Generation");
            // Cancel Generation must remove this session's folder, so the wait also checks that it
            // no longer exists.
            waitFor("the endpoints again", () -> "Select endpoints".equals(title()) && !session.exists());
            ui(() -> {
                // Escape closes the wizard, which gives CANCEL_ID.
                Workbench.key(SWT.ESC);
                return null;
            });
            return null;
        });
        assertEquals(IDialogConstants.CANCEL_ID, result);
        // The cancel removes only this session's folder; the earlier session's test case and its
        // script folder remain.
        assertTrue(new File(project.toFile(), "Test Cases/" + AI_FOLDER + "/Create pet/Create a pet returns 201.tc").isFile(),
                "the test case of the earlier session is kept");
        assertTrue(new File(project.toFile(), "Scripts/" + AI_FOLDER + "/Create pet/Create a pet returns 201").isDirectory());
    }

    @Test
    void backStopsTheGeneratorsWhileOneFinishes() throws Exception {
        GenerateTestCasesStepController controller = new GenerateTestCasesStepController();
        // The private resetData is invoked before the private runningGenerator list is read and
        // filled.
        Method reset = GenerateTestCasesStepController.class.getDeclaredMethod("resetData");
        reset.setAccessible(true);
        reset.invoke(controller);
        Field field = GenerateTestCasesStepController.class.getDeclaredField("runningGenerator");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<TestCaseGenerator> running = (List<TestCaseGenerator>) field.get(controller);
        for (int i = 0; i < 2; i++) {
            // The constructor gets null for its first two arguments and a session folder under the
            // project.
            running.add(new TestCaseGenerator(null, null, project.resolve("session").toFile()) {
                @Override
                public void interrupt() {
                    // finishes just as Back stops it
                    controller.onTestCaseGeneratorInterrupted(this);
                }
            });
        }
        // Each interrupt calls onTestCaseGeneratorInterrupted while terminateTestCasesGenerators
        // is still stopping the others, and the controller must still count as finished
        // afterwards.
        controller.terminateTestCasesGenerators();
        assertTrue(controller.isFinished());
    }
}
