/*
 * Converts a Prompt into a JSON object whose only key, chat_completion, holds the prompt's chat
 * completion request.
 */
package com.evvania.katalon.ai.core.dto;

import gherkin.deps.com.google.gson.JsonElement;
import gherkin.deps.com.google.gson.JsonObject;
import gherkin.deps.com.google.gson.JsonSerializationContext;
import gherkin.deps.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class GenAIRequestPromptSerializer implements JsonSerializer<Prompt> {

	@Override
	public JsonElement serialize(Prompt source, Type type, JsonSerializationContext context) {
		JsonObject jsonObject = new JsonObject();
        // The request is serialized through the context, so its fields follow the Gson instance's
        // registered adapters.
        jsonObject.add("chat_completion", context.serialize(source.getChatCompletionRequest()));
        return jsonObject;
	}

}
