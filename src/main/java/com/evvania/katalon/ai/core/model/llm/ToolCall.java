package com.evvania.katalon.ai.core.model.llm;

/**
 * A function call the model made (id, function name, JSON arguments) and, once run, its output.
 */
public class ToolCall {

    private final String id;

    private final String name;

    private final String arguments;

    private final String output;

    public ToolCall(String id, String name, String arguments, String output) {
        this.id = id;
        this.name = name;
        this.arguments = arguments;
        this.output = output;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getArguments() {
        return arguments;
    }

    public String getOutput() {
        return output;
    }
}
