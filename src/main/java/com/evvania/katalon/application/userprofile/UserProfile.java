package com.evvania.katalon.application.userprofile;

/**
 * What the program remembers of the user between runs: how often the AI code features were used.
 */
public class UserProfile {

    private int numberOfTimeGenerateCodeUsed;

    private int numberOfTimeExplainCodeUsed;

    public int getNumberOfTimeGenerateCodeUsed() {
        return numberOfTimeGenerateCodeUsed;
    }

    public void setNumberOfTimeGenerateCodeUsed(int numberOfTimeGenerateCodeUsed) {
        this.numberOfTimeGenerateCodeUsed = numberOfTimeGenerateCodeUsed;
    }

    public int getNumberOfTimeExplainCodeUsed() {
        return numberOfTimeExplainCodeUsed;
    }

    public void setNumberOfTimeExplainCodeUsed(int numberOfTimeExplainCodeUsed) {
        this.numberOfTimeExplainCodeUsed = numberOfTimeExplainCodeUsed;
    }
}
