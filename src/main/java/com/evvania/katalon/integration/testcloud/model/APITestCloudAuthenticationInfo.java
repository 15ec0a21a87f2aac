package com.evvania.katalon.integration.testcloud.model;

/**
 * The answer to a sign-in: {"data": {"jwt": ...}}.
 */
public class APITestCloudAuthenticationInfo {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private String jwt;

        public String getJwt() {
            return jwt;
        }
    }
}
