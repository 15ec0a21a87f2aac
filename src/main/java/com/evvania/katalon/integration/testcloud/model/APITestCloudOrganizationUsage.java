package com.evvania.katalon.integration.testcloud.model;

/**
 * What an organization has used of the cloud devices so far.
 */
public class APITestCloudOrganizationUsage {

    private long organizationId;

    private int sessions;

    private long minutes;

    private int concurrentSessions;
}
