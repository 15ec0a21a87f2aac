/*
 * Holds one category of the AI analysis as Jackson reads it; the HTML report prints it as a
 * heading with its score out of 100, then its summary and recommendations.
 */
package com.evvania.katalon.composer.webservice.viewmodel;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One category of the AI compliance report: its score (0-100), summary and recommendations.
 */
public class ComplianceReport {
    @JsonProperty("category")
    private String category;

    @JsonProperty("score")
    private int score;

    @JsonProperty("summary")
    private String summary;

    /**
     * Each string becomes one list item in the report, in the given order.
     */
    @JsonProperty("recommendations")
    private List<String> recommendations;

    public String getCategory() {
        return category;
    }

    public int getScore() {
        return score;
    }

    public String getSummary() {
        return summary;
    }

    public List<String> getRecommendations() {
        return recommendations;
    }
}
