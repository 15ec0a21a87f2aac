package com.evvania.katalon.ai.core.model;

/**
 * The provider the older services send prompts to, with the most tokens an answer may take.
 */
public abstract class StudioAssistConfig {

    private int maxToken;

    public int getMaxToken() {
        return maxToken;
    }

    public void setMaxToken(int maxToken) {
        this.maxToken = maxToken;
    }
}
