package com.evvania.katalon.api.provider;

import com.evvania.katalon.api.constant.GenAiStringConstant;

import java.text.MessageFormat;

/**
 * URLs of the platform's test-case generation tasks; the base URL is the platform server the user's configuration
 * names (see ApiServiceManager.fetch).
 */
public class GenAiProvider extends BaseProvider {

    public String getCreateTestCaseGenerationTaskApiUri() {
        return getApiURI(getBaseUrl(), GenAiStringConstant.GENAI_CREATE_TEST_CASE_GENERATION_TASK_PATH);
    }

    public String getGetTestCaseGenerationTaskStatusApiUri(String taskId) {
        return getApiURI(getBaseUrl(),
                MessageFormat.format(GenAiStringConstant.GENAI_GET_TEST_CASE_GENERATION_TASK_PATH, taskId));
    }

    public String getGetTestCaseGenerationTaskResultApiUri(String taskId) {
        return getApiURI(getBaseUrl(),
                MessageFormat.format(GenAiStringConstant.GENAI_GET_TEST_CASE_GENERATION_TASK_RESULT_PATH, taskId));
    }

    /**
     * A task is deleted at its own URL.
     */
    public String getDeleteTestCaseGenerationTaskApiUri(String taskId) {
        return getGetTestCaseGenerationTaskStatusApiUri(taskId);
    }
}
