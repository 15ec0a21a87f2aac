/*
 * Jackson reads one page of project statistics into the content array, which getContent hands back
 * as it is.
 */
package com.evvania.katalon.testops.dto;

import com.evvania.katalon.testops.core.model.TestOpsProjectStatistics;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A page of a project statistics search.
 */
public class TestOpsProjectStatisticsPage {

    @JsonProperty
    private TestOpsProjectStatistics[] content;

    public TestOpsProjectStatistics[] getContent() {
        return content;
    }
}
