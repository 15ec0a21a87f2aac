package com.evvania.katalon.ai.core.model;

import java.util.List;

/**
 * An endpoint of a generation task, with the test cases generated for it once it is completed.
 */
public class TestArtifactGenerationEndpoint {

    private String id;

    private TestArtifactGenerationEndpointStatus status;

    private String method;

    private String path;

    private List<TestArtifactGenerationTestCase> testCases;

    public String getId() {
        return id;
    }

    public TestArtifactGenerationEndpointStatus getStatus() {
        return status;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public List<TestArtifactGenerationTestCase> getTestCases() {
        return testCases;
    }
}
