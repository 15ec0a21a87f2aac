package com.evvania.katalon.ai.core.model;

/**
 * A generated test case: its name and Groovy script.
 */
public class TestArtifactGenerationTestCase {

    private String name;

    private String script;

    public String getName() {
        return name;
    }

    public String getScript() {
        return script;
    }
}
