/*
 * Jackson maps the nested error object into Error through the @JsonProperty fields. There are no
 * setters, so the getters are the only way to read message and code.
 */
package com.evvania.katalon.ai.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An error body of the OpenAI-style APIs: {"error":{"message":...,"code":...}}.
 */
public class OpenAiErrorDto {

    @JsonProperty("error")
    private Error error;

    public Error getError() {
        return error;
    }

    public static class Error {
        @JsonProperty("message")
        private String message;

        @JsonProperty("code")
        private String code;

        public String getMessage() {
            return message;
        }

        public String getCode() {
            return code;
        }
    }
}
