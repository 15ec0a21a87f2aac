package com.evvania.katalon.testops.dto;

import java.util.List;

/**
 * The test cases of a project whose runs are asked for, each by its name and folder.
 */
public class TestCaseIdentity {

    private Long projectId;

    private List<IdentityResource> identityResources;

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public void setIdentityResources(List<IdentityResource> identityResources) {
        this.identityResources = identityResources;
    }

    public static class IdentityResource {

        private String name;

        private String path;

        public void setName(String name) {
            this.name = name;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }
}
