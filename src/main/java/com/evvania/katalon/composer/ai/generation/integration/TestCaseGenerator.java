/*
 * Runs one AI test case generation task on its own thread. run() creates a remote task for an
 * OpenAPI file and endpoint, polls its status every five seconds until it is completed or
 * cancelled, then fetches the items and writes each test case's code as a Groovy script under the
 * session's Scripts folder. Listeners hear of completion with written and failed counts, of an
 * error, or of an interruption. Once a task id exists, the finally block deletes the remote task,
 * and on error the endpoint's script folder is removed.
 */
package com.evvania.katalon.composer.ai.generation.integration;

import com.evvania.katalon.api.ApiServiceManager;
import com.evvania.katalon.api.GenAiService;
import com.evvania.katalon.api.model.ai.Item;
import com.evvania.katalon.api.model.ai.TaskStatus;
import com.evvania.katalon.api.model.ai.TestCase;
import com.evvania.katalon.api.model.ai.TestCaseGenerationError;
import com.evvania.katalon.api.model.ai.TestCaseGenerationResult;
import com.evvania.katalon.api.model.ai.TestCaseGenerationStatus;
import com.evvania.katalon.composer.ai.generation.exception.TestCaseGenerationException;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.entity.repository.WebServiceRequestEntity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class TestCaseGenerator extends Thread {

	private LoggerSingleton logger = LoggerSingleton.getInstance();

	private WebServiceRequestEntity entity;

	private File openApiFile;

	private File sessionDir;

	private File scriptsDir;

	private GenAiService genAiService = (GenAiService) ApiServiceManager.getInstance().getGenAiService();

	/**
	 * Copy-on-write, so listeners can be added or removed from another thread while run() iterates
	 * over them without a ConcurrentModificationException.
	 */
	private List<TestCaseGeneratorListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Creates the session and Scripts directories at construction, before run(); sessionDir must
	 * not be null, because generateProjectStruct dereferences it to build the Scripts path.
	 */
	public TestCaseGenerator(File openApiFile, WebServiceRequestEntity entity, File sessionDir) {
		this.openApiFile = openApiFile;
		this.entity = entity;
		this.sessionDir = sessionDir;
		generateProjectStruct();
	}

	public void addListener(TestCaseGeneratorListener listener) {
		listeners.add(listener);
	}

	public void removeListener(TestCaseGeneratorListener listener) {
		listeners.remove(listener);
	}

	public void run() {
		
		String taskId = null;

		try {
	        // A null task id becomes an exception, so the catch block handles it like any other
	        // failure and the finally block attempts no deletion.
	        taskId = genAiService.createTestCaseGenerationTask(openApiFile, entity);

            if (Objects.isNull(taskId)) {
                throw new TestCaseGenerationException("Failed to create test case generation session");
            }
            
			LoggerSingleton.logInfo("taskId: " + taskId);

			TestCaseGenerationStatus status = genAiService.getTestCaseGenerationTaskStatus(taskId);

			// Only COMPLETED or CANCELLED ends polling; any other status string keeps the loop
			// going, so it otherwise ends only through interruption or an exception from the
			// service.
			while (!StringUtils.equals(status.getTaskStatus(), TaskStatus.COMPLETED.toString())
					&& !StringUtils.equals(status.getTaskStatus(), TaskStatus.CANCELLED.toString())) {

				try {
					Thread.sleep(5000);
				} catch (InterruptedException ie) {
					interrupt();
				}

				// An interrupt that arrives during sleep makes sleep throw; the flag is restored
				// so it is handled here.
				if (isInterrupted()) {
					for (TestCaseGeneratorListener listener : listeners) {
						listener.onTestCaseGeneratorInterrupted(this);
					}

					return;
				}

				status = genAiService.getTestCaseGenerationTaskStatus(taskId);

				LoggerSingleton.logInfo(taskId + "-STATUS: " + status.getTaskStatus());
			}

			// A CANCELLED task skips this block, and run() ends without calling any listener.
			if (StringUtils.equals(status.getTaskStatus(), TaskStatus.COMPLETED.toString())) {

			    TestCaseGenerationError error = status.getError();
			    
			    if (Objects.nonNull(error)) {
			        throw new TestCaseGenerationException(error.getMessage());
			    }
			    
				// The reported count bounds the result request and is the expected total when
				// failures are counted below; zero or less is treated as an error.
				int amountOfGeneratedTestCases = status.getAmountOfGeneratedTestCases();
				
				if (amountOfGeneratedTestCases <= 0) {
				    throw new TestCaseGenerationException("No test cases generated.");
				}

				TestCaseGenerationResult result = genAiService.getTestCaseGenerationTaskResult(taskId, 0,
						amountOfGeneratedTestCases);

				Item[] items = result.getItems();

				int numOfGeneratedTestCases = 0;

				for (Item item : items) {

					TestCase testCase = item.getTestCase();

					if (Objects.nonNull(testCase)) {

						writeTempTestCase(testCase);
						numOfGeneratedTestCases++;
					}
				}

				// Items without a test case count as failed, e.g. 5 reported and 3 items carrying
				// code give 3 written and 2 failed.
				int numOfFailedTestCases = amountOfGeneratedTestCases - numOfGeneratedTestCases;

				for (TestCaseGeneratorListener listener : listeners) {

				    listener.onTestCaseGeneratorCompleted(this, sessionDir.toString(), numOfGeneratedTestCases, numOfFailedTestCases);
				}
			}
		}catch (Exception e) {
			LoggerSingleton.logError(e);
			LoggerSingleton.logError(e.getMessage());
			
			// Removes the endpoint's folder under Scripts, discarding scripts this run already
			// wrote; a deletion failure is only logged, so listeners are still notified.
			try {
                FileUtils.deleteDirectory(new File(scriptsDir, entity.getName()));
			} catch (IOException ie) {
			    LoggerSingleton.logError(ie.getMessage());
			}
			
			for (TestCaseGeneratorListener listener : listeners) {

				listener.onTestCaseGeneratorError(this, e);
			}
            
        } finally {
            // Runs after success, error and the interrupt return alike; a deletion failure is
            // logged and not rethrown.
            if (Objects.nonNull(taskId)) {
                try {
                    genAiService.deleteTestCaseGenerationTask(taskId);
                } catch (Exception ex) {
                    LoggerSingleton.logError(ex.getMessage());
                }
            }
        }

		super.run();
	}

	private void generateProjectStruct() {
		
		if (Objects.nonNull(sessionDir) && !sessionDir.exists()) {
	        sessionDir.mkdirs();
	    }
		
		scriptsDir = Paths.get(sessionDir.getAbsolutePath(), "Scripts").toFile();
		
		if (Objects.nonNull(scriptsDir) && !scriptsDir.exists()) {
	        scriptsDir.mkdirs();
	    }
	}
	
	private void writeTempTestCase(TestCase testCase) {
		
		Path scriptsPath = scriptsDir.toPath().toAbsolutePath().normalize();

		Path targetPath = Paths.get(scriptsDir.toString(), entity.getName(), testCase.getName()).toAbsolutePath()
				.normalize();

		// Both paths are absolute and normalized before the comparison, so a test case name such
		// as ../../x, which resolves outside Scripts, is logged and skipped.
		if (!targetPath.startsWith(scriptsPath)) {

			LoggerSingleton.logError(MessageFormat.format("Script \"{0}\" is outside of the scripts folder.",
					testCase.getName()));
			return;
		}

		File filePath = targetPath.toFile();

		if (Objects.nonNull(scriptsDir) || !filePath.exists()) {

			filePath.mkdirs();
		}

		// If ScriptT.groovy already exists, the timestamp T is incremented until an unused name is
		// found, so two scripts written in the same millisecond do not overwrite each other.
		long timestamp = System.currentTimeMillis();
		String fileName = "Script" + timestamp + ".groovy";

		File scriptFile = Paths.get(filePath.getAbsolutePath(), fileName).toFile();

		while (scriptFile.exists()) {
			timestamp++;
			scriptFile = Paths.get(filePath.getAbsolutePath(), "Script" + timestamp + ".groovy").toFile();
		}

		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(scriptFile))) {

			// Encodes as UTF-8.
			byte[] contentInBytes = testCase.getCode().getBytes(StandardCharsets.UTF_8);

			bos.write(contentInBytes, 0, contentInBytes.length);

			LoggerSingleton.logInfo(MessageFormat.format("Script \"{0}\" has been written to the file.", testCase.getName()));

		} catch (IOException e) {

			// A write failure is logged and rethrown, so the caller reports it as an error.
			LoggerSingleton.logInfo("An error occurred while writing to the file: " + e.getMessage());
			throw new UncheckedIOException(e);
		}
	    
	}
	
	public WebServiceRequestEntity getWebServiceRequestEntity() {
	    return entity;
	}
}
