/*
 * A mutable record of tool choices for one server, named by the server field; both lists start
 * empty rather than null with either constructor.
 */
package com.evvania.katalon.ai.core.model.agent.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's choices for one server: the tools always approved, and the tools left out (deselected).
 */
public class McpServerSetting {

    private String server;

    private List<String> approvedTools = new ArrayList<>();

    private List<String> excludedTools = new ArrayList<>();

    public McpServerSetting() {
    }

    public McpServerSetting(String server) {
        this.server = server;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    /**
     * Returns the live list, so adding to it changes this setting directly.
     */
    public List<String> getApprovedTools() {
        return approvedTools;
    }

    public void setApprovedTools(List<String> approvedTools) {
        // Copies the given list, so later changes to the caller's list do not reach this setting;
        // a null argument throws NullPointerException.
        this.approvedTools = new ArrayList<>(approvedTools);
    }

    /**
     * Excluded tools have no setter; callers change them only through this live list.
     */
    public List<String> getExcludedTools() {
        return excludedTools;
    }
}
