package com.evvania.katalon.ai.core.model;

import java.util.List;

/**
 * A task of the platform that generates tests for some endpoints of an API.
 */
public class TestArtifactGenerationTask {

    private String id;

    private TestArtifactGenerationTaskStatus status;

    private List<TestArtifactGenerationEndpoint> endpoints;

    public String getId() {
        return id;
    }

    public TestArtifactGenerationTaskStatus getStatus() {
        return status;
    }

    public List<TestArtifactGenerationEndpoint> getEndpoints() {
        return endpoints;
    }
}
