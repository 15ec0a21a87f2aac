/*
 * Base for one-shot prompt services. The request-typed generateCode and explainCode wrap their
 * argument as an ExecutePromptRequest with one prompt and call the ExecutePromptRequest overloads,
 * which here only validate the request. getPrompt maps each prompt type to its system prompt.
 */
package com.evvania.katalon.ai.core.services;

import com.evvania.katalon.ai.core.constant.LLMModelDefaultPrompt;
import com.evvania.katalon.ai.core.model.CodeExplanationRequest;
import com.evvania.katalon.ai.core.model.CodeExplanationResponse;
import com.evvania.katalon.ai.core.model.CodeGenerationRequest;
import com.evvania.katalon.ai.core.model.CodeGenerationResponse;
import com.evvania.katalon.ai.core.model.ExecutePromptRequest;
import com.evvania.katalon.ai.core.model.ExecutePromptResponse;
import com.evvania.katalon.ai.core.model.PromptType;
import com.evvania.katalon.ai.core.model.exception.StudioAssistException;
import com.evvania.katalon.api.provider.BaseProvider;

import java.util.List;

/**
 * The older one-shot prompt services (platform, Azure OpenAI, OpenAI). Subclasses send the prompt; this base
 * checks the request first and gives the system prompt of each prompt type.
 */
public abstract class LLMService implements IGenAIService {

    protected BaseProvider provider;

    /**
     * Checks the request; the subclass sends it.
     */
    public ExecutePromptResponse generateCode(ExecutePromptRequest codeGenerationRequest) throws StudioAssistException {
        // Validation runs first, so an override that calls super gets StudioAssistException for an
        // empty request before anything is sent.
        checkRequest(codeGenerationRequest);
        return null;
    }

    /**
     * Checks the request; the subclass sends it.
     */
    public ExecutePromptResponse explainCode(ExecutePromptRequest codeExplanationRequest) throws StudioAssistException {
        checkRequest(codeExplanationRequest);
        return null;
    }

    @Override
    public CodeGenerationResponse generateCode(CodeGenerationRequest generationRequest) throws StudioAssistException {
        // Wraps the user's prompt as the single prompt of a GENERATE_CODE request and keeps only
        // the content of the result.
        return new CodeGenerationResponse(generateCode(new ExecutePromptRequest(PromptType.GENERATE_CODE,
                List.of(generationRequest.getUserPrompt()))).getContent());
    }

    @Override
    public CodeExplanationResponse explainCode(CodeExplanationRequest codeExplanationRequest) throws StudioAssistException {
        // Code explanation always uses MULTI_LINE_CODE_EXPLAIN; in this class the one-line variant
        // is used only through getPrompt.
        return new CodeExplanationResponse(explainCode(new ExecutePromptRequest(PromptType.MULTI_LINE_CODE_EXPLAIN,
                List.of(codeExplanationRequest.getUserCode()))).getContent());
    }

    public String getPrompt(PromptType promptType) {
        switch (promptType) {
            case GENERATE_CODE:
                return "You are an expert code generation tool. Write a Groovy script that fulfills the user's requirement. Do not format any part of your response as markdown.";
            case ONE_LINE_CODE_EXPLAIN:
                // The one-line prompt is the explanation prompt with a one-line instruction
                // appended after it.
                return LLMModelDefaultPrompt.EXPLAIN_CODE_PROMPT + "- Answer in one line.\n";
            default:
                // Every type other than the two above, including MULTI_LINE_CODE_EXPLAIN, gets the
                // plain explanation prompt.
                return LLMModelDefaultPrompt.EXPLAIN_CODE_PROMPT;
        }
    }

    private void checkRequest(ExecutePromptRequest request) throws StudioAssistException {
        // Rejects a null request, a missing prompt type, or a prompt list that is null, empty or
        // starts with null. Only the first prompt is checked, so later null entries pass.
        if (request == null || request.getPromptType() == null || request.getPrompts() == null
                || request.getPrompts().isEmpty() || request.getPrompts().get(0) == null) {
            throw new StudioAssistException("No prompt to send");
        }
    }
}
