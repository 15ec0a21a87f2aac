/*
 * Declares two AI operations: turning a prompt request into a code generation response, and
 * turning a code request into an explanation response. Both methods declare StudioAssistException
 * as the way they report failure.
 */
package com.evvania.katalon.ai.core.services;

import com.evvania.katalon.ai.core.model.CodeExplanationRequest;
import com.evvania.katalon.ai.core.model.CodeExplanationResponse;
import com.evvania.katalon.ai.core.model.CodeGenerationRequest;
import com.evvania.katalon.ai.core.model.CodeGenerationResponse;
import com.evvania.katalon.ai.core.model.exception.StudioAssistException;

public interface IGenAIService {
    CodeGenerationResponse generateCode(CodeGenerationRequest generationRequest) throws StudioAssistException;

    CodeExplanationResponse explainCode(CodeExplanationRequest codeExplanationRequest) throws StudioAssistException;
}
