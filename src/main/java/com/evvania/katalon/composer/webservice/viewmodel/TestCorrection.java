package com.evvania.katalon.composer.webservice.viewmodel;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A correction of a generated test that the AI proposes.
 */
public class TestCorrection {
    @JsonProperty("title")
    private String title;

    @JsonProperty("description")
    private String description;
}
