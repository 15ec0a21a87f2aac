/*
 * Converts a Configuration into a Gson JSON object with exactly three keys: id, promptId and
 * inputParameters.
 */
package com.evvania.katalon.ai.core.dto;

import gherkin.deps.com.google.gson.JsonElement;
import gherkin.deps.com.google.gson.JsonObject;
import gherkin.deps.com.google.gson.JsonSerializationContext;
import gherkin.deps.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class GenAIRequestConfigurationSerializer implements JsonSerializer<Configuration> {

	@Override
	public JsonElement serialize(Configuration source, Type sourceType, JsonSerializationContext context) {
		JsonObject jsonObject = new JsonObject();
		
        // The configuration id is written under the key id, not configurationId.
        jsonObject.add("id", context.serialize(source.getConfigurationId()));
        jsonObject.add("promptId", context.serialize(source.getPromptId()));
        // Values go through the serialization context, so the input parameters use the Gson
        // instance's registered adapters.
        jsonObject.add("inputParameters", context.serialize(source.getInputParameters()));
        
        return jsonObject;
	}

}
