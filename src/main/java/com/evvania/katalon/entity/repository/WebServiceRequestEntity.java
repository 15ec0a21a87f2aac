package com.evvania.katalon.entity.repository;

/**
 * A REST request saved in the project's object repository: its name, HTTP method and path.
 */
public class WebServiceRequestEntity extends WebElementEntity {

    private String restRequestMethod;

    private String path;

    public String getRestRequestMethod() {
        return restRequestMethod;
    }

    public String getPath() {
        return path;
    }
}
