package com.evvania.katalon.testops.core.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Where an execution is on the server: still receiving results, or done.
 */
public enum AnalyticsExecutionStage {
    RUNNING, COMPLETED;

    /**
     * Reads a stage in any case; a stage this program does not know is null.
     */
    public static class Deserializer extends JsonDeserializer<AnalyticsExecutionStage> {

        @Override
        public AnalyticsExecutionStage deserialize(JsonParser parser, DeserializationContext context)
                throws IOException {
            String text = parser.getValueAsString();
            for (AnalyticsExecutionStage stage : values()) {
                if (stage.name().equalsIgnoreCase(text)) {
                    return stage;
                }
            }
            return null;
        }
    }
}
