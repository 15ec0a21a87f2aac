/*
 * Holds one HTTP response, filled in by the nested Builder, and maps its text body to Java objects
 * with Jackson. The shared default mapper handles java.time types and skips JSON fields that the
 * target class lacks. Any parse or mapping failure surfaces as MalformedContentException.
 */
package com.evvania.katalon.network.core.model;

import com.evvania.katalon.network.core.model.exception.MalformedContentException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A received response: status, headers and the body already read as text.
 */
public class HttpResponse {

    private static final ObjectMapper DEFAULT_MAPPER = new ObjectMapper().registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private int statusCode;

    private Map<String, String> headers;

    private String body;

    private InputStream content;

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public <T> T json(Class<T> type) throws MalformedContentException {
        return json(type, DEFAULT_MAPPER);
    }

    public <T> T json(Class<T> type, ObjectMapper mapper) throws MalformedContentException {
        try {
            return mapper.readValue(body, type);
        } catch (IOException | IllegalArgumentException e) {
            throw new MalformedContentException(e);
        }
    }

    public <T> T json(TypeReference<? extends T> type) throws MalformedContentException {
        try {
            return DEFAULT_MAPPER.readValue(body, type);
        } catch (IOException | IllegalArgumentException e) {
            throw new MalformedContentException(e);
        }
    }

    public static class Builder {
        private final HttpResponse response = new HttpResponse();

        /**
         * Replaces the header map outright, so call it before addHeader; called afterwards, it
         * drops the headers already added.
         */
        public void setCapacity(int capacity) {
            response.headers = new HashMap<>(capacity);
        }

        /**
         * Creates the map on first use when setCapacity was never called. Keys are exact strings:
         * a repeated header name keeps only its last value, and "Content-Type" and "content-type"
         * stay separate.
         */
        public void addHeader(String name, String value) {
            if (response.headers == null) {
                response.headers = new HashMap<>();
            }
            response.headers.put(name, value);
        }

        public Builder statusCode(int statusCode) {
            response.statusCode = statusCode;
            return this;
        }

        public Builder body(String body) {
            response.body = body;
            return this;
        }

        public Builder content(InputStream content) {
            response.content = content;
            return this;
        }

        /**
         * Returns the builder's single instance, so builder calls after build() still change that
         * response.
         */
        public HttpResponse build() {
            return response;
        }
    }
}
