package com.evvania.katalon.integration.testcloud.model;

/**
 * A tunnel a user of an organization runs, through which cloud devices reach the user's network.
 */
public class APITestCloudTunnel {

    private String id;

    public String getId() {
        return id;
    }
}
