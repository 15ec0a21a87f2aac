/*
 * Carries the outcome of a server load or unload back as JSON. success is not stored but is
 * derived from the errors list being empty. The lists are kept as passed in.
 */
package com.evvania.katalon.ai.core.model.agent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What loading and unloading servers did: the servers added and removed, the active set after it, and the
 * requests refused with why.
 */
public class TransitionResult {

    /**
     * One mapper is shared by every instance instead of being built on each call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final List<String> added;

    private final List<String> removed;

    private final List<String> activeServers;

    private final List<String> errors;

    public TransitionResult(List<String> added, List<String> removed, List<String> activeServers,
            List<String> errors) {
        this.added = added;
        this.removed = removed;
        this.activeServers = activeServers;
        this.errors = errors;
    }

    /**
     * Requires a non-null errors list; a null list throws NullPointerException here and in toJson.
     */
    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<String> getAdded() {
        return added;
    }

    public List<String> getActiveServers() {
        return activeServers;
    }

    /**
     * E.g. {"success":false,"added":["calc"],"removed":[],"activeServers":["calc"],"errors":["Unknown server: x"]}.
     */
    public String toJson() {
        // LinkedHashMap keeps the keys in this order in the JSON: success, added, removed,
        // activeServers, errors.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("success", isSuccess());
        json.put("added", added);
        json.put("removed", removed);
        json.put("activeServers", activeServers);
        json.put("errors", errors);
        try {
            return MAPPER.writeValueAsString(json);
        } catch (JsonProcessingException e) {
            // On a write failure only the flag is kept, e.g. {"success":true} when errors was
            // empty.
            return "{\"success\":" + isSuccess() + "}";
        }
    }
}
