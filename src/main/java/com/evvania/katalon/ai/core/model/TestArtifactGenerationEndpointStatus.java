/*
 * Progress state of a single endpoint within a test generation task.
 */
package com.evvania.katalon.ai.core.model;

public enum TestArtifactGenerationEndpointStatus {
    IN_PROGRESS, COMPLETED, CANCELLED
}
