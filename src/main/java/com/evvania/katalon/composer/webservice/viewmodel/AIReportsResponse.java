/*
 * Holds four report lists that map to and from JSON, each private field bound to a JSON key by its
 * annotation so the key can differ from the field name. Callers either create it empty and fill it
 * through setters, or pass all four lists to the full constructor. Equality, hashing and printing
 * all cover the same four lists.
 */
package com.evvania.katalon.composer.webservice.viewmodel;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class AIReportsResponse {
    @JsonProperty("complianceReport")
    private List<ComplianceReport> complianceReport;
    
    @JsonProperty("testCorrections")
    private List<TestCorrection> testCorrections;

	/**
	 * Serialized under "aiDetectedIssues" rather than the field name, so renaming the field leaves
	 * the JSON key unchanged.
	 */
	@JsonProperty("aiDetectedIssues")
    private List<AIReportedIssue> aiDectedissues;

	@JsonProperty("strategicRecommendations")
    private List<StrategicRecommendation> strategicReccomentation;

	public List<AIReportedIssue> getAiDectedissues() {
		return aiDectedissues;
	}

	public void setAiDectedissues(List<AIReportedIssue> aiDectedissues) {
		this.aiDectedissues = aiDectedissues;
	}

	public List<StrategicRecommendation> getStrategicReccomentation() {
		return strategicReccomentation;
	}

	public void setStrategicReccomentation(List<StrategicRecommendation> strategicReccomentation) {
		this.strategicReccomentation = strategicReccomentation;
	}
    /**
     * The no-argument constructor lets a binder create the object empty and then fill the fields;
     * every list stays null until it is set.
     */
    public AIReportsResponse(){}
    /**
     * Keeps the given list references as they are, with no null checks.
     */
    public AIReportsResponse(List<ComplianceReport> complianceReport, List<TestCorrection> testCorrections,
			List<AIReportedIssue> aiDectedissues, List<StrategicRecommendation> strategicReccomentation) {
		super();
		this.complianceReport = complianceReport;
		this.testCorrections = testCorrections;
		this.aiDectedissues = aiDectedissues;
		this.strategicReccomentation = strategicReccomentation;
	}

	public List<ComplianceReport> getComplianceReport() {
        return complianceReport;
    }

    public void setComplianceReport(List<ComplianceReport> complianceReport) {
        this.complianceReport = complianceReport;
    }

    public List<TestCorrection> getTestCorrections() {
        return testCorrections;
    }

    public void setTestCorrections(List<TestCorrection> testCorrections) {
        this.testCorrections = testCorrections;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;
        AIReportsResponse that = (AIReportsResponse) o;
        // Objects.equals treats two null lists as equal, so two instances built with the empty
        // constructor compare equal.
        return Objects.equals(complianceReport, that.complianceReport) && Objects.equals(testCorrections, that.testCorrections) && Objects.equals(aiDectedissues, that.aiDectedissues) && Objects.equals(strategicReccomentation, that.strategicReccomentation);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects get equal hash codes.
        return Objects.hash(complianceReport, testCorrections, aiDectedissues, strategicReccomentation);
    }

    @Override
    public String toString() {
        // Labels use the Java field names, not the JSON keys.
        return "AIReportsResponse{" +
                "complianceReport=" + complianceReport +
                ", testCorrections=" + testCorrections +
                ", aiDectedissues=" + aiDectedissues +
                ", strategicReccomentation=" + strategicReccomentation +
                '}';
    }
}
