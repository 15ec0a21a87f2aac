/*
 * Sends prompts to the OpenAI chat-completions API by reusing AzureOpenAIService's entry points
 * and replacing only executePrompt. The server comes from a system property, and the secret key is
 * sent as a bearer token. The model name goes in the body; status handling and reply joining match
 * the Azure service. The superclass gets a null config, which is never read because this override
 * does not call the superclass's executePrompt.
 */
package com.evvania.katalon.ai.services;

import com.azure.ai.openai.models.ChatChoice;
import com.azure.ai.openai.models.ChatCompletions;
import com.azure.ai.openai.models.ChatCompletionsOptions;
import com.azure.ai.openai.models.ChatRequestSystemMessage;
import com.azure.ai.openai.models.ChatRequestUserMessage;
import com.azure.core.util.BinaryData;
import com.evvania.katalon.ai.constants.AIConstants;
import com.evvania.katalon.ai.core.model.ExecutePromptRequest;
import com.evvania.katalon.ai.core.model.ExecutePromptResponse;
import com.evvania.katalon.ai.core.model.config.OpenAIConfig;
import com.evvania.katalon.ai.core.model.exception.StudioAssistException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistServiceUnreachableException;
import com.evvania.katalon.ai.dto.OpenAiErrorDto;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.network.core.model.Authentication;
import com.evvania.katalon.network.core.model.BearerAuthentication;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.InputStreamEntity;

public class OpenAIService extends AzureOpenAIService {
    
    /**
     * These two fields shadow the superclass's private ones of the same names; this override reads
     * only these, so injection must fill them too.
     */
    @Inject
    private INetworkPreferences networkPreferences;
    
    @Inject
    private IHttpClient httpClient;
    
    /**
     * Read once when the class loads: the openAiServerUrl system property if set, else the public
     * OpenAI host; changing the property later has no effect here.
     */
    private static final String API_URL = System.getProperty("openAiServerUrl", "https://api.openai.com");
           

    private OpenAIConfig config;
    
    public OpenAIService(OpenAIConfig config) {
        super(null);
        this.config = config;
    }
    
    @Override
    protected ExecutePromptResponse executePrompt(ExecutePromptRequest codeExplanationRequest) throws StudioAssistException {
        try {

            // Only the scheme, host and port are kept, so a server URL with a path prefix loses
            // that prefix; the default host has no port, and the URI becomes that host plus
            // /v1/chat/completions.
            URI baseUri = new URI(API_URL);
            URI uri = new URIBuilder()
                    .setScheme(baseUri.getScheme())
                    .setHost(baseUri.getHost())
                    .setPort(baseUri.getPort())
                    .setPath("/v1/chat/completions")
                    .build();

            Map<String, String> headers = new HashMap<>();
            
            String organizationId = config.getOrganizationId();
            // The organization header is sent only when the id is not blank; null, empty or
            // whitespace leaves it out.
            if (StringUtils.isNotBlank(organizationId)) {
                headers.put("OpenAI-Organization", organizationId);
            }

            Authentication authentication = new BearerAuthentication(config.getSecretKey());
            
            ProxyConfig proxyConfig = networkPreferences.getProxyConfig(ProxyType.AUTHENTICATION);
            
            HttpOptions httpOptions = new HttpOptions.Builder().headers(headers).authentication(authentication).proxy(proxyConfig).build();
            
            ChatRequestSystemMessage systemMessage = new ChatRequestSystemMessage(getPrompt(codeExplanationRequest.getPromptType()));

            // Only the first prompt is used; an empty list fails with an index error before any
            // request is made.
            String prompt = codeExplanationRequest.getPrompts().get(0);
            
            ChatRequestUserMessage userMessage = new ChatRequestUserMessage(prompt);

            ChatCompletionsOptions completionsOptions = new ChatCompletionsOptions(List.of(systemMessage, userMessage));
            // The model is named in the body here, while the Azure request names none and takes
            // its deployment from the path.
            completionsOptions.setModel(config.getModelName());
            completionsOptions.setMaxTokens(config.getMaxToken()); 
            completionsOptions.setTemperature(0.0);
            completionsOptions.setN(1);
            
            BinaryData body = BinaryData.fromObject(completionsOptions);
            InputStreamEntity entity = new InputStreamEntity(body.toStream());
            
            HttpResponse response = httpClient.post(uri, entity, httpOptions);

            int statusCode = response.getStatusCode();
            if(statusCode >= 400 && statusCode < 500) {
                // 407 is the proxy refusing the request, so it gets a fixed message instead of the
                // body being parsed as an OpenAI error.
                if (statusCode == 407) {
                    throw new StudioAssistException(AIConstants.MSG_PROXY_AUTHENTICATION_REQUIRED, statusCode);
                }
                
                OpenAiErrorDto error = response.json(OpenAiErrorDto.class);
                // Other 4xx replies use the message from the OpenAI error body and keep the status
                // code.
                throw new StudioAssistException(error.getError().getMessage(), statusCode);
                
            } else if(statusCode >= 500) {
                LogUtil.logError(MessageFormat.format("Unexpected response, URL: {0}, Status: {1}", uri.toString(), statusCode));

                // After the URL is logged, 504 maps to the timeout message and every other status
                // from 500 up to the generic server error.
                throw new StudioAssistException(statusCode == HttpStatus.SC_GATEWAY_TIMEOUT
                        ? AIConstants.MSG_REQUEST_TIME_OUT
                        : AIConstants.MSG_SERVER_ERROR, statusCode);
            }
            
            // Statuses below 400 are treated as success, and the content of every choice is joined
            // without separators.
            ChatCompletions completions = response.json(ChatCompletions.class);
            
            StringBuilder result = new StringBuilder();
            for (ChatChoice choice : completions.getChoices()) {
                result.append(choice.getMessage().getContent());
            }
            
            return new ExecutePromptResponse(result.toString());

        } catch (URISyntaxException | HttpException error) {

            // Unknown host and socket failures become the unreachable exception; other errors keep
            // their message, or their toString when it is null, with status 0.
            if (error instanceof UnknownHostException || error instanceof SocketException) {
                throw new StudioAssistServiceUnreachableException();
            }
            
            throw new StudioAssistException(error.getMessage() != null ? error.getMessage() : error.toString(), 0);
        }
    }    
    
}
