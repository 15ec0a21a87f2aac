package com.evvania.katalon.integration.azure.model;

/**
 * A release and the environment of it that is being deployed, which a test run is made for.
 */
public class AzureReleaseRef {

    private final int id;

    private final int environmentId;

    public AzureReleaseRef(int id, int environmentId) {
        this.id = id;
        this.environmentId = environmentId;
    }

    public int getId() {
        return id;
    }

    public int getEnvironmentId() {
        return environmentId;
    }
}
