/*
 * Progress state of a whole generation task, kept as a separate type from the endpoint status.
 */
package com.evvania.katalon.ai.core.model;

public enum TestArtifactGenerationTaskStatus {
    IN_PROGRESS, COMPLETED, CANCELLED
}
