package com.evvania.katalon.api.model.ai;

/**
 * The OpenAPI document sent with a generation task, inline.
 */
public class OpenApiPayload {

    private String inlineContent;

    public void setInlineContent(String inlineContent) {
        this.inlineContent = inlineContent;
    }
}
