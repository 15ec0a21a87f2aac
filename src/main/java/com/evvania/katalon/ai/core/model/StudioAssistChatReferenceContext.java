/*
 * Chat item that wraps an array of reference context messages and converts them into message lists
 * for three chat back ends. The OpenAI and Gemini conversions ask each context for its own
 * messages and flatten them into one list in array order. The generic conversion instead builds
 * one request message per context from its content text. Instances always count as valid for
 * conversation history.
 */
package com.evvania.katalon.ai.core.model;

import com.azure.ai.openai.models.ChatRequestMessage;
import com.google.genai.types.Content;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;

public class StudioAssistChatReferenceContext extends StudioAssistChatItem {
	
	private StudioAssistChatReferenceContextMessage[] referenceContexts;
	
	public StudioAssistChatReferenceContext(StudioAssistChatReferenceContextMessage... referenceContexts) {
		this.referenceContexts = referenceContexts;
	}
	
	public StudioAssistChatReferenceContextMessage[] getReferenceContexts() {
		return referenceContexts;
	}
	
	public void setReferenceContexts(StudioAssistChatReferenceContextMessage[] referenceContexts) {
		this.referenceContexts = referenceContexts;
	}

	@Override
	public List<ChatRequestMessage> toChatMLMessages() {
		// A null or empty array yields null rather than an empty list, so callers must handle null
		// here.
		if (referenceContexts != null && referenceContexts.length > 0) {
			return Arrays.stream(referenceContexts)
					.map(each -> each.toChatMLMessages())
					.flatMap(List::stream)
					.collect(Collectors.toList());
		}
		return null;
	}

	@Override
	public List<GenAiChatMessage> toGenAiChatMessage() {
		// Unlike the other two conversions, a null array gives an empty list; each context becomes
		// one message with its content as the request and no response.
		return (Optional.ofNullable(referenceContexts))
		.map(t -> Stream.of(t)).orElse(Stream.empty())
		.map(context -> new GenAiChatMessage(
					new GenAiChatMessageRequest(context.getReferenceContextContent()),
					null))
		.toList();
	}
	
	@Override
	public List<Content> toChatGeminiMessage() {
		// isEmpty covers both null and zero length, matching the null return of the OpenAI
		// conversion.
		if (ArrayUtils.isEmpty(referenceContexts)) {
			return null;
		}
		return Arrays.stream(referenceContexts)
				.map(each -> each.toChatGeminiMessages())
				.flatMap(List::stream)
				.collect(Collectors.toList());
	}

	/**
	 * Returns true for every instance, so getValidChatItems never drops these items.
	 */
	@Override
	public boolean isValidForConversationHistory() {
		return true;
	}
}
