package com.evvania.katalon.composer.webservice.viewmodel;

import com.evvania.katalon.composer.webservice.constants.TestType;

import java.util.List;

/**
 * A named test configuration of the Generate Test tab, with the run it was last used for.
 */
public record AiTestingPreferences(String id, String name, String serverUrl, List<TestType> testTypes,
        List<String> apiPaths, List<String> httpMethods, String runId) {
}
