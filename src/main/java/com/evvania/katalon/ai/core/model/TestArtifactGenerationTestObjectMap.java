package com.evvania.katalon.ai.core.model;

/**
 * Which test object of the project stands for an endpoint, so that the generated tests can send it.
 */
public class TestArtifactGenerationTestObjectMap {

    private final String method;

    private final String path;

    private final String testObjectId;

    public TestArtifactGenerationTestObjectMap(String method, String path, String testObjectId) {
        this.method = method;
        this.path = path;
        this.testObjectId = testObjectId;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public String getTestObjectId() {
        return testObjectId;
    }
}
