package com.evvania.katalon.ai.core.services;

import com.evvania.katalon.ai.core.model.ApiEndpoint;
import com.evvania.katalon.ai.core.model.TestArtifactGenerationEndpoint;
import com.evvania.katalon.ai.core.model.TestArtifactGenerationTask;
import com.evvania.katalon.ai.core.model.TestArtifactGenerationTestObjectMap;
import com.evvania.katalon.ai.core.model.exception.TestArtifactGenerationException;

import java.util.List;

/**
 * Generates the tests of API endpoints on the platform.
 */
public interface ITestArtifactGenerationController {

    /**
     * Starts a task generating tests for the endpoints of the OpenAPI specification (the payload).
     */
    TestArtifactGenerationTask submitTask(String payload, List<ApiEndpoint> endpoints,
            List<TestArtifactGenerationTestObjectMap> testObjectMaps) throws TestArtifactGenerationException;

    /**
     * The task with the status of each of its endpoints.
     */
    TestArtifactGenerationTask getTask(String taskId) throws TestArtifactGenerationException;

    /**
     * An endpoint of the task with its generated test cases.
     */
    TestArtifactGenerationEndpoint getEndpoint(String taskId, String endpointId)
            throws TestArtifactGenerationException;
}
