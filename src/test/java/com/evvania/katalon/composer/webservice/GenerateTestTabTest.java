/*
 * Tests the Generate Test tab of an API collection editor from one end to the other. Setup saves
 * an AI configuration, starts PetStoreServer, and builds a project under target. The project's
 * OpenAPI specification points at that server, and it has two collections: one linked to the
 * specification with credentials, and one with no specification. The single test saves two named
 * configurations, is refused for a bad server URL, runs generation and a re-run, saves the HTML
 * report, runs with a key the AI refuses, and links the specification to the second collection
 * through the native file dialog. Modal dialogs are answered by `answer`, which is queued before
 * the click that opens them, and the written JSON files are read back to check what the tab saved.
 */
package com.evvania.katalon.composer.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.ai.core.model.config.OpenAIConfig;
import com.evvania.katalon.ai.core.preferences.IStudioAssistPreferences;
import com.evvania.katalon.ai.services.AiFixture;
import com.evvania.katalon.application.ApplicationBootstrap;
import com.evvania.katalon.composer.webservice.parts.ApiCollectionPart;
import com.evvania.katalon.controller.ProjectController;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.katalon.tracking.service.ITrackingService;
import com.katalon.tracking.service.TrackingService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.sut.PetStoreServer;
import stubs.workbench.Workbench;

/**
 * The Generate Test tab of an OpenAPI collection in its editor, through the workbench stand-in, with the
 * fuzzer stand-in run against the pet store stand-in and the AI analysis through the LLM stand-in.
 */
class GenerateTestTabTest {

    /**
     * A shared Jackson mapper for reading the preference, statistics, summary and analysis files.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static PetStoreServer sut;

    private static Path project;

    private static Path base;

    /**
     * Titles of the dialogs answered, in the order they were answered. The test compares the whole
     * list once.
     */
    private final List<String> dialogs = new ArrayList<>();

    /**
     * The final phase text of the last run dialog, kept so it can be checked after the dialog
     * closes.
     */
    private String lastPhase;

    /**
     * Counts runs so that each run dialog screenshot gets its own file name.
     */
    private int runs;

    @BeforeAll
    static void start() throws Exception {
        // Saved before the workbench starts. Later the test swaps in a configuration with an empty
        // secret key and then restores this one.
        AiFixture.start().get(IStudioAssistPreferences.class).saveConfig(AiFixture.openAiConfig());
        sut = PetStoreServer.start(0);
        // A fixed folder under target that is deleted first, so files from an earlier run cannot
        // satisfy checks such as the missing statistics file after the refused URL.
        project = Paths.get("target", "generate-test-project").toAbsolutePath();
        FileUtils.deleteDirectory(project.toFile());
        Path specs = Files.createDirectories(project.resolve("OpenAPI Specification"));
        Files.writeString(project.resolve("Demo.prj"), "<project/>");
        // The copied specification has its fixed local server address replaced by the running
        // server's address. That address is the default the tab shows in its server URL field.
        Files.writeString(specs.resolve("petstore.yaml"), Files.readString(Paths.get("src/test/resources/petstore.yaml"))
                .replace("http://127.0.0.1:8080", sut.getBaseUrl()));
        // Pet Store gets the specification name and basic credentials. Legacy API gets neither,
        // which keeps its Generate Test button disabled until the file is linked.
        collection("Pet Store", "\"openApiSpecFileName\":\"petstore.yaml\",\"authorization\":{\"username\":\"admin\","
                + "\"password\":\"secret\"},");
        collection("Legacy API", "");
        // The folder named after the specification, without its extension, next to it. The tab
        // writes its preferences, run statistics, summaries and analyses here.
        base = specs.resolve("petstore");
        Workbench.start();
        ProjectController.getInstance().openProject(project.toString());
    }

    /**
     * Only the server is stopped. The project folder and screenshots under target are left in
     * place.
     */
    @AfterAll
    static void stop() {
        sut.stop();
    }

    /**
     * When fields is not empty it must end with a comma, because it is placed just before
     * "collectionType".
     */
    private static void collection(String name, String fields) throws Exception {
        Path folder = Files.createDirectories(project.resolve("Object Repository").resolve(name));
        Files.writeString(folder.resolve(".folder.json"),
                "{" + fields + "\"collectionType\":\"OPENAPI_3_0\",\"type\":\"ApiCollectionEntity\"}");
    }

    @Test
    void configurationsRunsHistoryAnalysisReportAndLegacyLink() throws Exception {
        Composite tab = openEditor("Pet Store");
        Text serverUrl = find(tab, Text.class, t -> t.getText().startsWith("http"));
        assertEquals(sut.getBaseUrl(), serverUrl.getText()); // from the specification's servers

        // two named configurations, then the first one selected again
        check(tab, "Positive", "Security", "GET", "POST", "_pets");
        // Smoke gets an address that cannot be reached and has a fragment, which Generate Test
        // refuses further down.
        serverUrl.setText("http://127.0.0.1:1/#fragment");
        saveAs("Smoke");
        // check only ever selects, so Full holds both sets: every type, path and method.
        check(tab, "Negative", "Edge Case", "_pets_petId", "_pets_petId_photo", "DELETE");
        serverUrl.setText(sut.getBaseUrl());
        saveAs("Full");
        // The configuration list is found as the combo with exactly two items.
        Combo configurations = find(tab, Combo.class, c -> c.getItemCount() == 2);
        assertEquals(List.of("Smoke", "Full"), List.of(configurations.getItems()));
        // select() sends no event in SWT, so Selection is fired by hand for the tab to load Smoke.
        configurations.select(0);
        configurations.notifyListeners(SWT.Selection, new Event());
        assertEquals("http://127.0.0.1:1/#fragment", serverUrl.getText());
        // Negative being cleared shows the boxes were loaded from Smoke and not left over from
        // Full.
        assertFalse(find(tab, Button.class, b -> b.getText().equals("Negative")).getSelection());
        // The first saved configuration keeps only the two chosen types, and its id is recorded as
        // the last one used.
        JsonNode preferences = MAPPER.readTree(base.resolve("ai_testing_preferences.json").toFile());
        assertEquals("[\"POSITIVE\",\"SECURITY\"]", preferences.at("/configurations/0/testTypes").toString());
        assertEquals(preferences.at("/configurations/0/id"), preferences.get("lastUsedConfigId"));

        // a server URL the tab refuses: nothing runs
        answer("Invalid Server URL", shell -> Workbench.press("OK"));
        click(tab, "Generate Test");
        // The two Save presses each add two titles before the refusal, and nothing ran, so no
        // statistics file exists.
        assertEquals(List.of("Save Configuration", "Configuration Saved", "Save Configuration", "Configuration Saved",
                "Invalid Server URL"), dialogs);
        assertFalse(base.resolve("statistics_result.json").toFile().exists());

        // a run: summary, history, cards and the AI analysis
        serverUrl.setText(sut.getBaseUrl());
        String firstRun = generate(tab, "Generate Test");
        JsonNode statistics = MAPPER.readTree(base.resolve("statistics_result.json").toFile());
        // The newest run is first in "runs".
        JsonNode run = statistics.at("/runs/0");
        assertEquals(firstRun, run.get("runId").asText());
        assertEquals("[\"POSITIVE\",\"SECURITY\"]", run.at("/configuration/testTypes").toString());
        JsonNode summary = MAPPER.readTree(base.resolve("tests-summary-report_" + firstRun + ".json").toFile());
        int total = summary.get("totalTests").asInt();
        assertTrue(total > 0);
        // Every test is counted exactly once as passed, failed or a warning.
        assertEquals(total, run.at("/statistics/consolidatedResult/passedTests").asInt()
                + run.at("/statistics/consolidatedResult/failedTests").asInt()
                + run.at("/statistics/consolidatedResult/warningsTests").asInt());
        // Smoke has no Negative type, so nothing counts there.
        assertEquals(0, run.at("/statistics/negative/passed").asInt() + run.at("/statistics/negative/failed").asInt());
        // Only fuzzers of the chosen types run, and only against /pets, the single path checked
        // for Smoke.
        for (JsonNode test : summary.get("testCases")) {
            assertTrue(test.get("fuzzer").asText().matches("HappyPath.*|SqlInjection.*|Bypass.*"), test.toString());
            assertTrue(test.get("path").asText().equals("/pets"), test.toString());
        }
        JsonNode analysis = MAPPER.readTree(base.resolve("ai_analysis_" + firstRun + ".json").toFile());
        assertEquals(4, analysis.get("complianceReport").size());
        assertEquals("authentication", analysis.at("/complianceReport/3/category").asText());
        // History entries read as a timestamp, " - ", and the test count. The newest entry is
        // first and must show this run's total.
        Combo history = find(tab, Combo.class, c -> c.getItemCount() > 0 && c.getItem(0).endsWith(" tests"));
        assertTrue(history.getItem(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d - " + total + " tests"),
                history.getItem(0));
        assertTrue(find(tab, Label.class, l -> l.getText().equals(String.valueOf(total))) != null);
        Workbench.screenshot(tab, new File("target/generate-test-tab.png"));

        // Re-Run of the history entry, with its configuration
        String secondRun = generate(tab, "Re-Run");
        statistics = MAPPER.readTree(base.resolve("statistics_result.json").toFile());
        assertEquals(2, statistics.get("runs").size());
        assertEquals(secondRun, statistics.at("/runs/0/runId").asText());
        assertEquals(run.get("configuration"), statistics.at("/runs/0/configuration"));
        assertTrue(base.resolve("ai_analysis_" + secondRun + ".json").toFile().isFile());

        // the HTML report of the selected run, saved to the user's Downloads folder (no browser here)
        answer("Report Saved", shell -> Workbench.press("OK"));
        // The report is written to the Downloads folder of the real home directory, outside
        // target, and opens no browser.
        click(tab, "View detailed HTML Report");
        String html = Files.readString(Paths.get(System.getProperty("user.home"), "Downloads",
                "ai_test_report_" + secondRun + ".html"));
        assertTrue(html.contains("<h1>Pet Store - API Test Report</h1>") && html.contains("<h3>authentication: "), html);

        // the AI refuses the key: the run is kept, its analysis is skipped after three tries, and the dialog says why
        IStudioAssistPreferences settings = AiFixture.start().get(IStudioAssistPreferences.class);
        OpenAIConfig badKey = AiFixture.openAiConfig();
        badKey.setSecretKey("");
        settings.saveConfig(badKey);
        // Full adds Negative and Edge Case, so the run finds errors and warnings against the
        // server.
        configurations.select(1); // "Full": every type, path and method
        configurations.notifyListeners(SWT.Selection, new Event());
        String thirdRun = generate(tab, "Generate Test");
        settings.saveConfig(AiFixture.openAiConfig());
        assertTrue(lastPhase.endsWith("AI enhanced report has not been generated due to authentication issues."),
                lastPhase);
        assertTrue(base.resolve("tests-summary-report_" + thirdRun + ".json").toFile().isFile());
        assertFalse(base.resolve("ai_analysis_" + thirdRun + ".json").toFile().exists());
        JsonNode full = MAPPER.readTree(base.resolve("tests-summary-report_" + thirdRun + ".json").toFile());
        assertTrue(full.get("errors").asInt() > 0 && full.get("warnings").asInt() > 0, full.toString()); // defects found
        // The tab shows the run's error count as a label.
        assertTrue(find(tab, Label.class, l -> l.getText().equals(full.get("errors").asText())) != null);
        Workbench.screenshot(tab, new File("target/generate-test-full-run-tab.png"));
        // There were three runs (two Generate Test and one Re-Run), and each tracked both events.
        // The refused URL tracked nothing.
        List<String> tracked = ((TrackingService) ApplicationBootstrap.getServiceContext().get(ITrackingService.class))
                .getTrackedEvents();
        assertEquals(3, tracked.stream().filter(e -> e.contains("\"generate_ai_api_tests\"")).count());
        assertEquals(3, tracked.stream().filter(e -> e.contains("\"generate_ai_api_tests_count\"")).count());

        // a legacy collection gets its specification linked through the file dialog
        Composite legacy = openEditor("Legacy API");
        assertFalse(find(legacy, Button.class, b -> b.getText().equals("Generate Test")).getEnabled());
        // The native file dialog blocks, so the typing is scheduled 2 s ahead to run while the
        // dialog is open, before Browse is clicked.
        Workbench.display().timerExec(2000, () -> chooseFile(base.getParent().resolve("petstore.yaml").toString()));
        answer("Success", shell -> Workbench.press("OK"));
        click(legacy, "Browse...");
        // The linked specification name is written into the collection's folder file.
        assertTrue(Files.readString(project.resolve("Object Repository/Legacy API/.folder.json"))
                .contains("\"openApiSpecFileName\": \"petstore.yaml\""));
        Workbench.settle(300);
        // After a short settle, the visible Generate Test button must be enabled.
        assertTrue(find(legacy, Button.class, b -> b.getText().equals("Generate Test") && b.isVisible()).getEnabled());
        Workbench.screenshot(legacy, new File("target/generate-test-legacy-linked.png"));
    }

    /**
     * Opens the collection's editor part and waits 300 ms. It treats the shell's first child as
     * the editor tab folder and returns the control of the selected tab, which is taken to be the
     * one just opened.
     */
    private static Composite openEditor(String collection) throws Exception {
        Workbench.open("part", ApiCollectionPart.class.getName(), ApiCollectionPart.COLLECTION_LOCATION + "="
                + project.resolve("Object Repository").resolve(collection));
        Workbench.settle(300);
        CTabFolder editors = (CTabFolder) Workbench.shell().getChildren()[0];
        return (Composite) editors.getSelection().getControl();
    }

    /**
     * Both answers are queued before Save is clicked on the workbench shell. The first fills in
     * the name and presses OK, and the second dismisses the confirmation.
     */
    private void saveAs(String name) {
        answer("Save Configuration", shell -> {
            find(shell, Text.class, t -> true).setText(name);
            Workbench.press("OK");
        });
        answer("Configuration Saved", shell -> Workbench.press("OK"));
        click(Workbench.shell(), "Save");
    }

    /** Runs Generate Test (or Re-Run) through its dialog, and returns the id of the run. */
    private String generate(Composite tab, String button) throws Exception {
        click(tab, button);
        // Waits up to about a minute for the run dialog to become the active shell.
        Shell dialog = waitFor(() -> Workbench.display().getActiveShell() != null
                && Workbench.display().getActiveShell().getText().equals("AI API Test Generation"),
                () -> Workbench.display().getActiveShell());
        // The first label in the dialog is taken as the phase text, and the run is done once it
        // contains "completed".
        Label phase = find(dialog, Label.class, l -> true);
        waitFor(() -> phase.getText().contains("completed"), () -> phase);
        lastPhase = phase.getText();
        Workbench.screenshot(dialog, new File("target/generate-test-run-dialog-" + (++runs) + ".png"));
        click(dialog, "Close");
        Workbench.settle(500);
        // After the dialog closes, the run id is read as latestRunId from the statistics file,
        // which the run has just written.
        return MAPPER.readTree(base.resolve("statistics_result.json").toFile()).get("latestRunId").asText();
    }

    /**
     * Polls every 100 ms with no limit until the active shell has this title, then records the
     * title and acts on the shell. An anonymous Runnable is used so it can pass itself back to
     * timerExec.
     */
    private void answer(String title, Consumer<Shell> action) {
        Workbench.display().timerExec(100, new Runnable() {
            @Override
            public void run() {
                Shell active = Workbench.display().getActiveShell();
                if (active != null && title.equals(active.getText())) {
                    dialogs.add(title);
                    action.accept(active);
                } else {
                    Workbench.display().timerExec(100, this);
                }
            }
        });
    }

    /**
     * Settles in 100 ms steps for up to 600 tries, about a minute. It then asserts the condition,
     * so a timeout fails the test before the result is read.
     */
    private static <T> T waitFor(BooleanSupplier condition, java.util.function.Supplier<T> result) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Workbench.settle(100);
        }
        assertTrue(condition.getAsBoolean());
        return result.get();
    }

    /** Types the path into the native file dialog's location field (Ctrl+L) and opens it. */
    private static void chooseFile(String path) {
        Workbench.display().setCursorLocation(Workbench.shell().getBounds().x + 300, Workbench.shell().getBounds().y + 300);
        // Keys are sent with Display.post as OS events, not with notifyListeners, because the
        // native dialog's fields are not SWT widgets.
        post(SWT.KeyDown, SWT.CTRL, '\0');
        post(SWT.KeyDown, 0, 'l');
        post(SWT.KeyUp, 0, 'l');
        post(SWT.KeyUp, SWT.CTRL, '\0');
        for (char c : path.toCharArray()) {
            post(SWT.KeyDown, 0, c);
            post(SWT.KeyUp, 0, c);
        }
        // Enter is sent with SWT.CR as its key code and '\r' as its character.
        post(SWT.KeyDown, SWT.CR, '\r');
        post(SWT.KeyUp, SWT.CR, '\r');
    }

    private static void post(int type, int keyCode, char character) {
        Event event = new Event();
        event.type = type;
        event.keyCode = keyCode;
        event.character = character;
        Workbench.display().post(event);
    }

    /**
     * toList finishes first, so every label is found before any box is selected. If one is
     * missing, find throws and nothing changes. setSelection sends no event.
     */
    private static void check(Composite tab, String... texts) {
        for (Control control : new ArrayList<>(List.of(texts)).stream()
                .map(t -> (Control) find(tab, Button.class, b -> b.getText().equals(t))).toList()) {
            ((Button) control).setSelection(true);
        }
    }

    /**
     * Mnemonic "&" markers are removed before matching, and Selection is fired directly on the
     * button.
     */
    private static void click(Composite parent, String text) {
        find(parent, Button.class, b -> b.getText().replace("&", "").equals(text)).notifyListeners(SWT.Selection,
                new Event());
    }

    /**
     * Unlike Workbench.find, which this wraps, a failed lookup fails the test at once with an
     * error naming the type, instead of returning null.
     */
    private static <T extends Control> T find(Composite parent, Class<T> type, java.util.function.Predicate<T> test) {
        T found = Workbench.find(parent, type, test);
        if (found == null) {
            throw new AssertionError("No " + type.getSimpleName() + " found");
        }
        return found;
    }
}
