/*
 * Sends a code-explanation or code-generation prompt to an Azure OpenAI chat-completions
 * deployment and turns the reply into an ExecutePromptResponse. Both entry points run the
 * base-class step and then executePrompt. executePrompt builds the endpoint from the stored
 * config, posts a system message plus the first user prompt, maps error statuses to
 * StudioAssistException and joins the returned choices. The network preferences and HTTP client
 * must come from Eclipse context injection before any call, since the constructor only stores the
 * config and sets the provider.
 */
package com.evvania.katalon.ai.services;

import com.azure.ai.openai.models.ChatChoice;
import com.azure.ai.openai.models.ChatCompletions;
import com.azure.ai.openai.models.ChatCompletionsOptions;
import com.azure.ai.openai.models.ChatRequestSystemMessage;
import com.azure.ai.openai.models.ChatRequestUserMessage;
import com.azure.core.util.BinaryData;
import com.evvania.katalon.ai.constants.AIConstants;
import com.evvania.katalon.ai.core.model.config.AzureOpenAIConfig;
import com.evvania.katalon.ai.core.model.ExecutePromptRequest;
import com.evvania.katalon.ai.core.model.ExecutePromptResponse;
import com.evvania.katalon.ai.core.model.exception.StudioAssistException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistServiceUnreachableException;
import com.evvania.katalon.ai.core.services.LLMService;
import com.evvania.katalon.ai.dto.OpenAiErrorDto;
import com.evvania.katalon.api.provider.AzureOpenAIProvider;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.model.config.ProxyConfig;
import com.evvania.katalon.network.core.model.config.ProxyType;
import com.evvania.katalon.network.core.model.exception.HttpException;
import com.evvania.katalon.network.core.services.IHttpClient;
import com.evvania.katalon.network.core.services.INetworkPreferences;

import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.http.HttpStatus;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.InputStreamEntity;

public class AzureOpenAIService extends LLMService {
    
    /**
     * {0} is filled with the deployment name, so a deployment named chat gives
     * /openai/deployments/chat/completions.
     */
    private final String AZURE_OPENAI_CHAT_COMPLETION_PATH = "/openai/deployments/{0}/chat/completions";
    
    @Inject
    private INetworkPreferences networkPreferences;
    
    @Inject
    private IHttpClient httpClient;

    /**
     * Null when built by OpenAIService, whose executePrompt override never reads it.
     */
    private AzureOpenAIConfig config;
    
    public AzureOpenAIService(AzureOpenAIConfig config) {
        this.config = config;
        this.provider = new AzureOpenAIProvider();
    }

    @Override
    public ExecutePromptResponse explainCode(ExecutePromptRequest codeExplanationRequest) throws StudioAssistException {
        // The base-class call runs first and its return value is ignored; the reply always comes
        // from executePrompt, which is the subclass override when this is an OpenAIService.
        super.explainCode(codeExplanationRequest);
        return executePrompt(codeExplanationRequest);
    }

    @Override
    public ExecutePromptResponse generateCode(ExecutePromptRequest codeGenerationRequest) throws StudioAssistException {
        super.generateCode(codeGenerationRequest);
        return executePrompt(codeGenerationRequest);
    }
    
    protected ExecutePromptResponse executePrompt(ExecutePromptRequest codeExplanationRequest) throws StudioAssistException {
        try {
            // Only the scheme, host and port of the base URL are kept; any path or query in it is
            // replaced by the deployment path. A base URL without a port yields -1 from getPort,
            // and the builder then leaves the port out.
            URI baseUri = new URI(config.getBaseUrl());
            
            URI uri = new URIBuilder()
                    .setScheme(baseUri.getScheme())
                    .setHost(baseUri.getHost())
                    .setPort(baseUri.getPort())
                    .setPath(MessageFormat.format(AZURE_OPENAI_CHAT_COMPLETION_PATH, config.getDeploymentName()))
                    .setParameter("api-version", config.getApiVersion())
                    .build();

            Map<String, String> headers = new HashMap<>();
            // Azure is authenticated through the api-key header, so no Authentication is set on
            // the options.
            headers.put("api-key", config.getApiKey());
            
            ProxyConfig proxyConfig = networkPreferences.getProxyConfig(ProxyType.AUTHENTICATION);
            
            HttpOptions httpOptions = new HttpOptions.Builder().headers(headers).proxy(proxyConfig).build();
            
            ChatRequestSystemMessage systemMessage = new ChatRequestSystemMessage(getPrompt(codeExplanationRequest.getPromptType()));

            // Only the first prompt in the list is sent; an empty list fails here with an index
            // error before any request.
            ChatRequestUserMessage userMessage = new ChatRequestUserMessage(codeExplanationRequest.getPrompts().get(0));
            
            ChatCompletionsOptions completionsOptions = new ChatCompletionsOptions(List.of(systemMessage, userMessage));
            completionsOptions.setMaxTokens(config.getMaxToken()); 
            // A single choice at temperature 0.0 asks for one answer that is as repeatable as
            // possible; the token cap comes from the config.
            completionsOptions.setN(1); 
            completionsOptions.setTemperature(0.0);
            
            BinaryData body = BinaryData.fromObject(completionsOptions);
            InputStreamEntity entity = new InputStreamEntity(body.toStream());
            
            HttpResponse response = httpClient.post(uri, entity, httpOptions);

            int statusCode = response.getStatusCode();
            if(statusCode >= 400 && statusCode < 500) {
                // 407 means the configured proxy refused the request, so it gets a fixed message
                // instead of the parsed error body.
                if (statusCode == 407) {
                    throw new StudioAssistException(AIConstants.MSG_PROXY_AUTHENTICATION_REQUIRED, statusCode);
                }
                
                // Any other 4xx body is read as an OpenAI-style error object, and its message
                // becomes the exception text with the status code kept.
                OpenAiErrorDto error = response.json(OpenAiErrorDto.class);
                throw new StudioAssistException(error.getError().getMessage(), statusCode);
                
            } else if(statusCode >= 500) {
                // Every status from 500 upward is logged with the URL; 504 maps to the timeout
                // message, all others to the generic server error.
                LogUtil.logError(MessageFormat.format("Unexpected response, URL: {0}, Status: {1}", uri.toString(), statusCode));

                throw new StudioAssistException(statusCode == HttpStatus.SC_GATEWAY_TIMEOUT
                        ? AIConstants.MSG_REQUEST_TIME_OUT
                        : AIConstants.MSG_SERVER_ERROR, statusCode);
            }
            
            // Statuses below 400 fall through and are parsed as a successful completion.
            ChatCompletions completions = response.json(ChatCompletions.class);
            
            StringBuilder result = new StringBuilder();
            // Choice contents are joined with no separator; with N set to 1 a single choice is
            // expected.
            for (ChatChoice choice : completions.getChoices()) {
                result.append(choice.getMessage().getContent());
            }
            
            return new ExecutePromptResponse(result.toString());

        } catch (URISyntaxException | HttpException error) {

            // An unknown host or socket failure becomes the unreachable-service exception; every
            // other caught error keeps its message, or its toString when the message is null, with
            // status 0.
            if (error instanceof UnknownHostException || error instanceof SocketException) {
                throw new StudioAssistServiceUnreachableException();
            }
            
            throw new StudioAssistException(error.getMessage() != null ? error.getMessage() : error.toString(), 0);
        }
    }    
    
}
