/*
 * Drives one AI test-case generation run over a set of web service endpoints and reports its
 * progress to a step view. generatingTestCase resets all run state and builds one listening
 * TestCaseGenerator per endpoint, all sharing one temporary session directory. It then checks the
 * admin connection on a background thread before starting a watchdog thread. The watchdog moves
 * generators from the waiting list to the running list, at most one per second and at most
 * MAX_THREAD at a time. The synchronized listener callbacks remove generators again and count
 * results and failures. Whichever completion or error callback empties both lists creates the
 * dated AI-GEN folder and sends the totals to the view.
 */
package com.evvania.katalon.composer.ai.generation.controller;

import com.evvania.katalon.api.AdminService;
import com.evvania.katalon.api.ApiServiceManager;
import com.evvania.katalon.composer.ai.generation.entity.GenerationTestCaseEntity;
import com.evvania.katalon.composer.ai.generation.integration.TestCaseGenerator;
import com.evvania.katalon.composer.ai.generation.integration.TestCaseGeneratorListener;
import com.evvania.katalon.composer.ai.generation.view.GenerateTestCasesStepView;
import com.evvania.katalon.composer.components.event.EventBrokerSingleton;
import com.evvania.katalon.composer.components.impl.tree.WebElementTreeEntity;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.controller.FolderController;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.core.util.FileUtil;
import com.evvania.katalon.entity.folder.FolderEntity;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.repository.WebServiceRequestEntity;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.widgets.Composite;

public class GenerateTestCasesStepController implements TestCaseGeneratorListener {
    /**
     * Holds the session directory paths reported by completed generators. Because it is a set, a
     * path reported by several generators is kept once.
     */
    private Set<String> listDir;
    /**
     * Sum of 100 / endpoint count for each completed generator; errored and interrupted generators
     * add nothing.
     */
    private Double progressBarPercent = 0.0;
    private int numberOfGeneratedTestCase = 0;
    private GenerateTestCasesStepView scriptView;
    /**
     * Generators started by the watchdog that have not yet finished. This list and
     * waitingGenerator are changed by both the watchdog thread and the callbacks, and resetData
     * makes both of them copy-on-write lists.
     */
    private List<TestCaseGenerator> runningGenerator;
    private List<TestCaseGenerator> waitingGenerator;
    private List<WebServiceRequestEntity> webServices;
    /**
     * Endpoints whose generator reported an error.
     */
    private List<WebServiceRequestEntity> failedEndpoints;
    /**
     * Endpoints whose generator completed but produced no test case or reported failed ones.
     */
    private List<WebServiceRequestEntity> failedTestCase;
    private List<GenerationTestCaseEntity> generationEntity;
    private int MAX_THREAD = 10;
    private FolderEntity AIParentFolder;
    private static DateFormat dateFormat = new SimpleDateFormat("yyMMdd");
    /**
     * Set only when the connection-check thread throws. It makes getAllFailedEndPoints report
     * every endpoint.
     */
    private boolean isFailedConnection = false;
    /**
     * Thread started by runGenerator; it is null until then.
     */
    private Thread watchDog;
    private static final String SCRIPT_FOLDER = "Scripts";

    /**
     * Must run before generatingTestCase, which renders through the view created here.
     */
    public void initializationTestCaseStepView(Composite parent) {
        listDir = new HashSet<>();
        scriptView = new GenerateTestCasesStepView(parent);
    }

    /**
     * The order matters: resetData creates the lists that prepareGenerator fills, and generators
     * are only started afterwards. The session folder is genai-<current millis> under the system
     * temp directory, and every generator of this run shares it.
     */
    public void generatingTestCase(List<Object> endpointsList, File openAPIFile) {
        scriptView.renderUIAndGeneratingScript();
        webServices = convertObjectToWebServiceRequestEntity(endpointsList);
        resetData();
        String tempDirPath = System.getProperty("java.io.tmpdir");
        File sessionDir = Paths.get(tempDirPath, new StringBuilder("genai-").append(System.currentTimeMillis()).toString()).toFile();
        prepareGenerator(webServices, openAPIFile, sessionDir);
        startGeneratingTestCase();
    }

    private void startGeneratingTestCase() {
        // The check and the one-second pause run off the caller's thread. A false result only
        // updates the view. isFailedConnection is set only when something here throws, including
        // an interrupted sleep, and in that case no generator is started.
        Thread generatingThread = new Thread(() -> {
            try {
                boolean isConnected = ((AdminService) ApiServiceManager.getInstance().getAdminService())
                        .testAdminConnection();
                scriptView.renderConnectToTheInternet(isConnected);
                if (!isConnected) {
                    return;
                }
                Thread.sleep(1000);
                runGenerator();
            } catch (Exception ignored) {
                scriptView.renderConnectToTheInternet(false);
                isFailedConnection = true;
            }
        });
        generatingThread.start();
    }

    /**
     * Returns a snapshot of running and then waiting generators; changing it does not affect the
     * live lists.
     */
    public List<TestCaseGenerator> getRemainingGenerator() {
        List<TestCaseGenerator> remaining = new ArrayList<>();
        remaining.addAll(runningGenerator);
        remaining.addAll(waitingGenerator);
        return remaining;
    }

    public Set<String> getListFolder() {
        return listDir;
    }

    /**
     * True when no generator errored and none completed with failed or zero test cases.
     * Interrupted generators appear in neither list.
     */
    public boolean isGenerateSuccessed() {
        if (failedEndpoints.size() == 0 && failedTestCase.size() == 0) {
            return true;
        } else {
            return (false);
        }
    }

    /**
     * Also true right away for a run with no endpoints, where no callback ever fires to create the
     * folder.
     */
    public boolean isFinished() {
        if (runningGenerator.size() + waitingGenerator.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public List<WebServiceRequestEntity> getFailedEndpoints() {
        return this.failedEndpoints;
    }

    public List<WebServiceRequestEntity> getFailedTestCaseEndpoints() {
        return this.failedTestCase;
    }

    /**
     * After a connection failure, every requested endpoint counts as failed. Otherwise errored
     * endpoints come first, followed by those with failed or no test cases.
     */
    public List<WebServiceRequestEntity> getAllFailedEndPoints() {
        List<WebServiceRequestEntity> allFailed = new ArrayList<>();
        if (isFailedConnection) {
            allFailed.addAll(webServices);
        } else {
            allFailed.addAll(getFailedEndpoints());
            allFailed.addAll(getFailedTestCaseEndpoints());
        }

        return allFailed;
    }

    public int getNumberOfGeneratedTestCase() {
        return this.numberOfGeneratedTestCase;
    }

    public int getTotalTask() {
        return webServices.size();
    }

    /**
     * With getTotalTask as the total, calculateFinishedWork treats errored endpoints as
     * unfinished. For example, 10 endpoints with 2 running, 1 waiting and 1 errored give 4, and
     * (10 - 4) / 10 * 100 = 60.
     */
    public int getRemainingTaskAndFailedTask() {
        return getRemainingGenerator().size() + getFailedEndpoints().size();
    }

    public FolderEntity getAIParentFolder() {
        return AIParentFolder;
    }

    /**
     * Accepts tree entities wrapping a WebServiceRequestEntity as well as bare
     * WebServiceRequestEntity objects, keeping input order. Anything else is skipped, and a tree
     * entity whose object cannot be read is printed and skipped.
     */
    private List<WebServiceRequestEntity> convertObjectToWebServiceRequestEntity(List<Object> objects) {
        List<WebServiceRequestEntity> webService = new ArrayList<>();
        for (Object entity : objects) {
            if (entity instanceof WebElementTreeEntity) {
                try {
                    Object object = ((WebElementTreeEntity) entity).getObject();
                    if (object instanceof WebServiceRequestEntity) {
                        webService.add((WebServiceRequestEntity) object);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (entity instanceof WebServiceRequestEntity) {
                webService.add((WebServiceRequestEntity) entity);
            }
        }
        return webService;
    }

    /**
     * Each completion adds 100 / endpoint count to the bar, so with 4 endpoints each completion
     * adds 25. An endpoint that produced nothing or had failed test cases is also listed as
     * failed, yet it still advances the bar.
     */
    @Override
    public synchronized void onTestCaseGeneratorCompleted(TestCaseGenerator generator, String sessionDir,
            int numOfGeneratedTestCases, int numOfFailedTestCases) {
        generator.removeListener(this);
        listDir.add(sessionDir);
        // The generator leaves runningGenerator before isFinished is checked, so the last callback
        // sees both lists empty.
        runningGenerator.remove(generator);
        progressBarPercent += ((double) 1 / webServices.size()) * 100;
        numberOfGeneratedTestCase += numOfGeneratedTestCases;
        if (numOfFailedTestCases > 0 || numOfGeneratedTestCases == 0) {
            failedTestCase.add(generator.getWebServiceRequestEntity());
        }

        GenerationTestCaseEntity entity = new GenerationTestCaseEntity(generator.getWebServiceRequestEntity(),
                numOfGeneratedTestCases, numOfFailedTestCases);
        generationEntity.add(entity);

        boolean isDone = false;
        // Only the callback that empties both lists builds the AI folder and pushes the totals.
        // Interrupted generators never reach this point, so they trigger no folder creation.
        if (isFinished()) {
            isDone = true;
            AIParentFolder = createAIGenFolder();
            scriptView.setGenerationEntity(generationEntity);
            scriptView.addFailEndpoints(getAllFailedEndPoints());
            scriptView.setNumberOfEndpointsAndTestCase(webServices.size(), numberOfGeneratedTestCase);
            // Repeated additions such as 3 x 33.33 can land just under 100, which intValue would
            // show as 99, so the bar is set to exactly 100 unless an endpoint errored. Errored
            // endpoints add nothing, so with 1 of 4 failing the bar stays at 75.
            progressBarPercent = failedEndpoints.size() > 0 ? progressBarPercent : 100.0;
        }

        scriptView.updateProgressBar(progressBarPercent.intValue(), isDone);
        EventBrokerSingleton.getInstance().getEventBroker().send("EXPLORER/REFRESH", null);
    }

    @Override
    public synchronized void onTestCaseGeneratorError(TestCaseGenerator generator, Exception e) {
        generator.removeListener(this);
        runningGenerator.remove(generator);
        failedEndpoints.add(generator.getWebServiceRequestEntity());
        GenerationTestCaseEntity entity = new GenerationTestCaseEntity(generator.getWebServiceRequestEntity(), 0, 0);
        generationEntity.add(entity);
        // The last generator to finish creates the AI folder, also when it is one that errored.
        if (isFinished()) {
            AIParentFolder = createAIGenFolder();
            scriptView.addFailEndpoints(getAllFailedEndPoints());
            // The bar is closed at its current value, which is below 100 because this endpoint
            // added nothing.
            scriptView.updateProgressBar(progressBarPercent.intValue(), true);
            scriptView.setNumberOfEndpointsAndTestCase(webServices.size(), numberOfGeneratedTestCase);
            scriptView.setGenerationEntity(generationEntity);
        }
    }

    @Override
    public synchronized void onTestCaseGeneratorInterrupted(TestCaseGenerator generator) {
        runningGenerator.remove(generator);
        generator.removeListener(this);
    }

    /**
     * Replaces every per-run collection, so results of an earlier run on the same controller do
     * not carry over.
     */
    private void resetData() {
        this.progressBarPercent = 0.0;
        this.failedEndpoints = new ArrayList<>();
        this.failedTestCase = new ArrayList<>();
        this.waitingGenerator = new CopyOnWriteArrayList<>();
        this.runningGenerator = new CopyOnWriteArrayList<>();
        this.listDir = new HashSet<>();
        this.numberOfGeneratedTestCase = 0;
        this.generationEntity = new ArrayList<>();
        this.isFailedConnection = false;
    }

    /**
     * Generators are only created and registered here; the watchdog starts them in list order.
     */
    private void prepareGenerator(List<WebServiceRequestEntity> webServices, File openAPIFile, File sessionDir) {
        for (WebServiceRequestEntity ws : webServices) {
            TestCaseGenerator testCaseGenerator = new TestCaseGenerator(openAPIFile, ws, sessionDir);
            testCaseGenerator.addListener(this);
            waitingGenerator.add(testCaseGenerator);
        }
    }

    /**
     * The watchdog is interrupted first so it starts no further waiting generators. It returns
     * when the interrupt lands in its 10 ms sleep, or at its next sleep, because the interrupt
     * flag stays set. Waiting generators are interrupted too, although they were never started.
     */
    public void terminateTestCasesGenerators() {
    	if (watchDog != null) {
    		watchDog.interrupt();
    	}
        this.runningGenerator.forEach(g -> g.interrupt());
        this.waitingGenerator.forEach(g -> g.interrupt());
    }

    /**
     * Creates "AI-Generated - <yyMMdd>", or that name with the first free " (n)" after it, under the
     * test case root, plus one AI-GEN subfolder per endpoint folder found in each session's Scripts
     * folder. Returns null on any failure.
     */
    private FolderEntity createAIGenFolder() {
        try {
            ProjectEntity currentProj = ProjectController.getInstance().getCurrentProject();
            FolderEntity testCaseRootFolder = FolderController.getInstance().getTestCaseRoot(currentProj);
            
            String name = FolderController.getInstance().getAvailableFolderName(testCaseRootFolder,
                    MessageFormat.format("AI-Generated - {0}", dateFormat.format(new Date())));
            FolderEntity AIGenFolder = FolderController.getInstance().addNewFolder(testCaseRootFolder, name);
            AIGenFolder.setTag("AI-GEN");
            for (String basePath : listDir) {
                Path scriptPath = Paths.get(basePath, SCRIPT_FOLDER);
                for (File endPointFolder : FileUtil.listFiles(scriptPath.toString())) {
                    FolderController.getInstance().addNewFolder(AIGenFolder, endPointFolder.getName()).setTag("AI-GEN");
                }
            }
            return AIGenFolder;
        } catch (Exception e) {
            LoggerSingleton.logError(e);
        }

        return null;
    }

    /**
     * The delete runs on a one-thread executor, off the caller's thread. Calling shutdown right
     * after submit still lets the queued task run, and then the thread ends. getAIParentFolder is
     * read when the task runs, not when this method is called.
     */
    public void deleteAIGenFolder() {
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(() -> {
            try {
                FolderController.getInstance().deleteFolder(getAIParentFolder());
                EventBrokerSingleton.getInstance().getEventBroker().send("EXPLORER/REFRESH", null);
            } catch (Exception e) {
                LoggerSingleton.logError(e);
            }
        });
        executor.shutdown();
    }

    public boolean isFailedConnection() {
        return this.isFailedConnection;
    }
    
    /**
     * Progress as a truncated whole percent; for example, 66.67 gives 66.
     */
    public int getPercent() {
        return this.progressBarPercent.intValue();
    }
    
    /**
     * Loops until no generator is waiting or running, always taking the head of waitingGenerator.
     * A start needs more than one second since the previous start and fewer than MAX_THREAD
     * generators running. Inside the one-second gap the loop sleeps 10 ms per pass. With 25
     * endpoints, ten start about a second apart, and the eleventh waits until a callback removes a
     * running one.
     */
    private void runGenerator() {
        this.watchDog = new Thread(new Runnable() {
            // Time of the last start. It is null until the first start, so the first generator
            // starts without delay.
            LocalTime lastRun;
            @Override
            public void run() {
                while (waitingGenerator.size() + runningGenerator.size() > 0) {
                    LocalTime now = LocalTime.now();
                    TestCaseGenerator generator = null;
                    if (waitingGenerator.size() > 0) {
                        generator = waitingGenerator.get(0);
                    }
                    boolean isAfterDelay = true;
                    if (lastRun != null) {
                        isAfterDelay = now.isAfter(lastRun.plusSeconds(1));
                    }
                    
                    if (!isAfterDelay) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ignored) {
                            return;
                        }
                        continue;
                    }
                    
                    if (generator != null) {
                        if (isGeneratorReadyToRun(generator)) {
                            lastRun = now;
                            // The generator is added to running before it is removed from waiting,
                            // so it is never absent from both lists while a callback checks
                            // isFinished.
                            runningGenerator.add(generator);
                            waitingGenerator.remove(generator);
                            generator.start();
                        }
                    }
                }
            }
        });
        watchDog.start();
    }
    
    /**
     * Only the running count matters; the generator argument is not inspected.
     */
    private boolean isGeneratorReadyToRun(TestCaseGenerator generator) {
        if (runningGenerator.size() < MAX_THREAD) {
            return true;
        }

        return false;
    }
}
