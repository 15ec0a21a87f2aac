/*
 * Wraps a Configuration so that Jackson writes it under the "configuration" key.
 */
package com.evvania.katalon.ai.core.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ChatCompletionRequest {

    @JsonProperty("configuration")
    private final Configuration configuration;

    public ChatCompletionRequest(Configuration configuration) {
        this.configuration = configuration;
    }
}
