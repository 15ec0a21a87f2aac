package com.evvania.katalon.ai.core.model.agent.config;

/**
 * An MCP server the agent can use: its name (unique, the key of its settings and OAuth data), a title to
 * show, and whether the studio brings it (built-in) or the user added it.
 */
public abstract class McpServerDefinition {

    private String name;

    private String title;

    private boolean builtin;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isBuiltin() {
        return builtin;
    }

    public void setBuiltin(boolean builtin) {
        this.builtin = builtin;
    }
}
