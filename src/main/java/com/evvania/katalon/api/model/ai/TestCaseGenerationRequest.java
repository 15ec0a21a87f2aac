/*
 * GenAiService fills both parts through these setters: the OpenAPI document inline and the
 * selected endpoint. It then turns the object into the JSON body of the create-task POST.
 */
package com.evvania.katalon.api.model.ai;

public class TestCaseGenerationRequest {

    private OpenApiPayload openApiPayload;

    private GeneratedArtifactConfig generatedArtifactConfig;

    public void setOpenApiPayload(OpenApiPayload openApiPayload) {
        this.openApiPayload = openApiPayload;
    }

    public void setGeneratedArtifactConfig(GeneratedArtifactConfig generatedArtifactConfig) {
        this.generatedArtifactConfig = generatedArtifactConfig;
    }
}
