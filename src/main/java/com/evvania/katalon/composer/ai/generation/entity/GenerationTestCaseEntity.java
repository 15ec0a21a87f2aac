/*
 * Holds, for one web service endpoint, how many test cases were produced and how many failed, in
 * mutable fields set by the constructor or the setters; the generation step view reads these to
 * list endpoints that did not fully generate.
 */
package com.evvania.katalon.composer.ai.generation.entity;

import com.evvania.katalon.entity.repository.WebServiceRequestEntity;

public class GenerationTestCaseEntity {

    private WebServiceRequestEntity endpoint;
    
    private int numberOfGeneratedTestCases;
    
    private int numberOfFailedTestCases;
    
    public GenerationTestCaseEntity(WebServiceRequestEntity enpoint, int numberOfGeneratedTestCases, int numberOfFailedTestCases) {
        this.endpoint = enpoint;
        this.numberOfGeneratedTestCases = numberOfGeneratedTestCases;
        this.numberOfFailedTestCases = numberOfFailedTestCases;
    }

    public WebServiceRequestEntity getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(WebServiceRequestEntity endpoint) {
        this.endpoint = endpoint;
    }

    public int getNumberOfGeneratedTestCases() {
        return numberOfGeneratedTestCases;
    }

    public void setNumberOfGeneratedTestCases(int numberOfGeneratedTestCases) {
        this.numberOfGeneratedTestCases = numberOfGeneratedTestCases;
    }

    public int getNumberOfFailedTestCases() {
        return numberOfFailedTestCases;
    }

    public void setNumberOfFailedTestCases(int numberOfFailedTestCases) {
        this.numberOfFailedTestCases = numberOfFailedTestCases;
    }
    
    /**
     * The endpoint's total is failed plus generated, e.g. 3 generated and 2 failed give 5, which
     * the step view shows as (3/5).
     */
    public int getTotalTestCase() {
        return getNumberOfFailedTestCases() + getNumberOfGeneratedTestCases();
    }
    
    
}
