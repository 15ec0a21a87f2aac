/*
 * Holds the choices for one Generate Test run as passed between the dialog, the job and the
 * results part. Every field except the run id is fixed by the constructor. The run id starts as
 * null and is filled in later through setRunId. The dialog reads it when the job succeeds and
 * passes it to the part.
 */
package com.evvania.katalon.composer.webservice.dialogs;

import com.evvania.katalon.composer.webservice.constants.TestType;
import com.evvania.katalon.core.testobject.authorization.BasicRequestAuthorization;
import com.evvania.katalon.entity.folder.ApiCollectionEntity;

import java.util.List;
import java.util.Map;

/**
 * What one Generate Test run uses, and the id of the run once its results are saved.
 */
public class ApiAiTestGenerationConfig {

    private final String serverUrl;

    private final List<TestType> selectedTestTypes;

    private final List<String> selectedApiPaths;

    private final List<String> selectedHttpMethods;

    private final BasicRequestAuthorization auth;

    private final Map<String, String> allHttpMethodsMap;

    private final ApiCollectionEntity apiCollection;

    private final String openApiSpecPath;

    /**
     * It is volatile so that a value written on one thread is seen by a later read on another
     * thread, such as the dialog's read on the UI thread after the job ends. It stays null until
     * setRunId is called.
     */
    private volatile String runId;

    /**
     * The lists and the map are stored as given, not copied, so a caller who changes them
     * afterwards also changes this configuration.
     */
    public ApiAiTestGenerationConfig(String serverUrl, List<TestType> selectedTestTypes,
            List<String> selectedApiPaths, List<String> selectedHttpMethods, BasicRequestAuthorization auth,
            Map<String, String> allHttpMethodsMap, ApiCollectionEntity apiCollection, String openApiSpecPath) {
        this.serverUrl = serverUrl;
        this.selectedTestTypes = selectedTestTypes;
        this.selectedApiPaths = selectedApiPaths;
        this.selectedHttpMethods = selectedHttpMethods;
        this.auth = auth;
        this.allHttpMethodsMap = allHttpMethodsMap;
        this.apiCollection = apiCollection;
        this.openApiSpecPath = openApiSpecPath;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public List<TestType> getSelectedTestTypes() {
        return selectedTestTypes;
    }

    public List<String> getSelectedApiPaths() {
        return selectedApiPaths;
    }

    public List<String> getSelectedHttpMethods() {
        return selectedHttpMethods;
    }

    public BasicRequestAuthorization getAuth() {
        return auth;
    }

    public Map<String, String> getAllHttpMethodsMap() {
        return allHttpMethodsMap;
    }

    public ApiCollectionEntity getApiCollection() {
        return apiCollection;
    }

    public String getOpenApiSpecPath() {
        return openApiSpecPath;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }
}
