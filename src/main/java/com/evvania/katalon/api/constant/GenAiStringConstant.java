/*
 * Relative path templates for the GenAI test-case-generation task endpoints; the last two contain
 * one {0} placeholder after the task collection segment.
 */
package com.evvania.katalon.api.constant;

public class GenAiStringConstant {
	public static final String GENAI_CREATE_TEST_CASE_GENERATION_TASK_PATH = "/v1/api-test-artifact/test-case-generation-tasks";

	public static final String GENAI_GET_TEST_CASE_GENERATION_TASK_PATH = "/v1/api-test-artifact/test-case-generation-tasks/{0}";

	public static final String GENAI_GET_TEST_CASE_GENERATION_TASK_RESULT_PATH = "/v1/api-test-artifact/test-case-generation-tasks/{0}/result";
}
