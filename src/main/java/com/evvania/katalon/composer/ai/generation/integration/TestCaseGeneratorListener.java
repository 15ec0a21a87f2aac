/*
 * Callbacks a TestCaseGenerator invokes from its run() when a task completes, fails or is
 * interrupted; the sender argument lets one listener serve several generators.
 */
package com.evvania.katalon.composer.ai.generation.integration;

public interface TestCaseGeneratorListener {
	void onTestCaseGeneratorCompleted(TestCaseGenerator sender, String seesionDirectory, int numberOfGeneratedTested, int numberOfFailedTestCases);

	void onTestCaseGeneratorError(TestCaseGenerator sender, Exception e);

	void onTestCaseGeneratorInterrupted(TestCaseGenerator sender);
}
