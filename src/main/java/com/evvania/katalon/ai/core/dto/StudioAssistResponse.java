/*
 * Mirrors the nested JSON answer with Jackson-mapped classes that each hold a single field. A
 * caller reaches the text by chaining getResponse, getChatCompletion,
 * getChatCompletionChoice(index), getMessage and getContent.
 */
package com.evvania.katalon.ai.core.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The platform's answer to a prompt execution: {"response":{"chat_completion":{"choices":[{"message":
 * {"content":...}}]}}}.
 */
public class StudioAssistResponse {

    @JsonProperty("response")
    private Response response;

    public Response getResponse() {
        return response;
    }

    public static class Response {
        @JsonProperty("chat_completion")
        private ChatCompletion chatCompletion;

        public ChatCompletion getChatCompletion() {
            return chatCompletion;
        }
    }

    public static class ChatCompletion {
        @JsonProperty("choices")
        private List<ChatCompletionChoice> choices;

        /**
         * Indexes straight into the list. An index past the end throws IndexOutOfBoundsException,
         * and JSON with no "choices" leaves the list null, so the call throws
         * NullPointerException.
         */
        public ChatCompletionChoice getChatCompletionChoice(int index) {
            return choices.get(index);
        }
    }

    public static class ChatCompletionChoice {
        @JsonProperty("message")
        private Message message;

        public Message getMessage() {
            return message;
        }
    }

    public static class Message {
        @JsonProperty("content")
        private String content;

        public String getContent() {
            return content;
        }
    }
}
