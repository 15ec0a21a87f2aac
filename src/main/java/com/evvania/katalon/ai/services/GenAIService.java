/*
 * Sends code-explanation and code-generation prompts to the platform's prompt-execution endpoint,
 * which it finds through discovery, and signs them with the session's bearer token. executePrompt
 * puts the request text under the user_input variable in a nested request object and adds client
 * and user headers. It posts the request as JSON, turns 4xx and 5xx replies into
 * NetworkErrorException with a message taken from the body, and returns the first choice of the
 * reply. The two entry points fold every failure except an unreachable service into a plain
 * StudioAssistException. All four @Inject services must be injected before use.
 */
package com.evvania.katalon.ai.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evvania.katalon.ai.constants.AIConstants;
import com.evvania.katalon.ai.core.dto.ChatCompletionRequest;
import com.evvania.katalon.ai.core.dto.Configuration;
import com.evvania.katalon.ai.core.dto.Prompt;
import com.evvania.katalon.ai.core.dto.StudioAssistRequest;
import com.evvania.katalon.ai.core.dto.StudioAssistResponse;
import com.evvania.katalon.ai.core.model.ExecutePromptRequest;
import com.evvania.katalon.ai.core.model.ExecutePromptResponse;
import com.evvania.katalon.ai.core.model.PromptType;
import com.evvania.katalon.ai.core.model.exception.StudioAssistException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistServiceUnreachableException;
import com.evvania.katalon.ai.core.services.LLMService;
import com.evvania.katalon.api.exception.TokenExpiredException;
import com.evvania.katalon.api.provider.GenAiProvider;
import com.evvania.katalon.common.About;
import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryService;
import com.evvania.katalon.network.core.model.Authentication;
import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.model.config.ProxyConfig;
import com.evvania.katalon.network.core.model.config.ProxyType;
import com.evvania.katalon.network.core.model.exception.HttpException;
import com.evvania.katalon.network.core.model.exception.MalformedContentException;
import com.evvania.katalon.network.core.model.exception.NetworkErrorException;
import com.evvania.katalon.network.core.services.IHttpClient;
import com.evvania.katalon.network.core.services.INetworkPreferences;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.User;
import com.evvania.katalon.session.core.services.ISessionService;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenAIService extends LLMService {

    private final Logger logger = LoggerFactory.getLogger(GenAIService.class);

   
    private ObjectMapper objectMapper = new ObjectMapper();

    @Inject
    IDiscoveryService discoveryService;

    @Inject
    ISessionService sessionService;
    
    @Inject
    INetworkPreferences networkPreferences;

    @Inject
    IHttpClient httpClient;
    
    /**
     * Sent as the first Configuration argument on every request.
     */
    private static String CLIENT_ID = "studio-g4";
    
    /**
     * Key in the input parameters map under which the request's prompt text is sent.
     */
    private static String USER_INPUT_PLACEHOLDER_VARIABLE = "user_input";
   

    public GenAIService() {
        this.provider = new GenAiProvider();
    }
    
    /**
     * Any failure other than an unreachable service is rethrown as a new StudioAssistException that
     * holds only the message, so a status code on the caught exception does not reach the caller.
     */
    @Override
    public ExecutePromptResponse generateCode(ExecutePromptRequest codeGenerationRequest) throws StudioAssistException {
        super.generateCode(codeGenerationRequest);
        
        try {
            return executePrompt(codeGenerationRequest);
        } catch (StudioAssistServiceUnreachableException e) {
            // Rethrown as it is, so the caller can tell an unreachable service apart from the
            // failures rewrapped below.
            throw e;
        } catch (NetworkErrorException | MalformedContentException | StudioAssistException e) {
            throw new  StudioAssistException(e.getMessage());
        }
    }

    @Override
    public ExecutePromptResponse explainCode(ExecutePromptRequest codeExplanationRequest) throws StudioAssistException {
        super.explainCode(codeExplanationRequest);
        
        try {
            // Same error handling as generateCode: an unreachable service passes through, and
            // other failures lose their status code.
            return executePrompt(codeExplanationRequest);
        } catch (StudioAssistServiceUnreachableException e) {
            throw e;
        } catch (NetworkErrorException | MalformedContentException | StudioAssistException e) {
            throw new  StudioAssistException(e.getMessage());
        }
    }

    public ExecutePromptResponse executePrompt(ExecutePromptRequest codeExplanationRequest) throws StudioAssistException, NetworkErrorException, MalformedContentException {
                
        try {
            String baseUrl = discoveryService.getServerUrl(ServerType.PLATFORM);
            
            // Only the scheme, host and port of the discovered URL are used; the fixed
            // prompt-execute path replaces any path it had.
            URI baseUri = new URI(baseUrl);
            
            URIBuilder uriBuilder = new URIBuilder()
            .setScheme(baseUri.getScheme())
            .setHost(baseUri.getHost())
            .setPort(baseUri.getPort())
            .setPath("v1/llm/prompt/execute");        
            URI uri = uriBuilder.build();

            Map<String, String> inputParameters = new HashMap<>();
            inputParameters.put(USER_INPUT_PLACEHOLDER_VARIABLE, codeExplanationRequest.toPromptString());
                       
            // No system message is built here, unlike the OpenAI services; the prompt type travels
            // as a string in the configuration instead.
            Configuration config = new Configuration(CLIENT_ID, codeExplanationRequest.getPromptType().toString(), inputParameters);

            // The configuration is nested as ChatCompletionRequest inside Prompt inside
            // StudioAssistRequest, and Jackson writes that tree as the body; a
            // JsonProcessingException there is an IOException and ends in the outer catch.
            ChatCompletionRequest chatCompletion = new ChatCompletionRequest(config);

            Prompt prompt = new Prompt(chatCompletion);

            StudioAssistRequest request = new StudioAssistRequest();
            request.setPrompt(prompt);

            String body = objectMapper.writeValueAsString(request);

            Map<String, String> headers = new HashMap<>();

            headers.put("X-Client-App-Name", "katalon_studio");

            headers.put("X-Client-App-Module", "studioassist");

            String appVersion = About.releaseVersion();
            // A null release version is sent as an empty header value.
            headers.put("X-Client-App-Version", StringUtils.defaultString(appVersion));

            User user = sessionService.getUser();
            // The user id header is added only when the session has a user; the request still goes
            // out without it.
            if (Objects.nonNull(user)) {
                headers.put("X-User-Id", user.getEmail());
            }

            AuthenticationToken katOneToken = sessionService.getKatOneToken();

            Authentication authenticate = Authentication.BearerAuthentication(katOneToken.getAccessToken());
            
            ProxyConfig proxyConfig = networkPreferences.getProxyConfig(ProxyType.AUTHENTICATION);

            HttpOptions httpOptions = new HttpOptions.Builder()
            .headers(headers)
            .authentication(authenticate)
            .proxy(proxyConfig)
            .build();

            HttpResponse response = null;
            try {
                response = httpClient.jsonPost(uri, body, httpOptions);
            } catch (HttpException e) {
                // Transport failures are rewrapped as NetworkErrorException, which the entry
                // points turn into a plain StudioAssistException.
                throw new NetworkErrorException(e);
            }

            int statusCode = response.getStatusCode();
            // Both error ranges throw through the helpers, so the parsing below is reached only
            // for statuses below 400 or from 600 up.
            if (statusCode >= 400 && statusCode < 500) {

                handleError(statusCode, response.getBody());

            } else if (statusCode >= 500 && statusCode < 600) {
                
                handleServerError(statusCode, response.getBody());
            }

            StudioAssistResponse studioAssistResponse = response.json(StudioAssistResponse.class);
            
            
            // Only the content of choice 0 is returned; any further choices are ignored.
            String outputContent = studioAssistResponse.getResponse().getChatCompletion().getChatCompletionChoice(0).getMessage().getContent();
            
            PromptType promptType = codeExplanationRequest.getPromptType();
            // One-line explanations get a leading // unless they already start with one; other
            // prompt types are returned unchanged.
            if(PromptType.ONE_LINE_CODE_EXPLAIN.equals(promptType)) {
                outputContent = addCommentPrefix(outputContent);
            }
            
            
            return new ExecutePromptResponse(outputContent);

        } catch (URISyntaxException | IOException error) {

            // Unknown host and socket errors become the unreachable exception, which the entry
            // points pass through untouched.
            if (error instanceof UnknownHostException || error instanceof SocketException) {
                throw new StudioAssistServiceUnreachableException();
            }
            
            // An expired session token yields the session-not-active message with status 0; any
            // other error keeps its message, or its toString when the message is null.
            if (error instanceof TokenExpiredException) {
                throw new StudioAssistException(AIConstants.MSG_SESSION_NOT_ACTIVE, 0);
            }
            
            throw new StudioAssistException(error.getMessage() != null ? error.getMessage() : error.toString(), 0);
        }
    }    

    
    /**
     * Throws for any 4xx reply; the exception carries only the message taken from the body, not
     * the status code.
     */
    private void handleError(int statusCode, String responseBody) throws NetworkErrorException {
        throw new NetworkErrorException(extractErrorMessage(responseBody));
    }
    
    /**
     * Same as handleError, for 5xx replies.
     */
    private void handleServerError(int statusCode, String responseBody) throws NetworkErrorException {
        throw new NetworkErrorException(extractErrorMessage(responseBody));
    }
    
    /**
     * Prefers the JSON message field, then error_description, then the raw body. For example
     * {"message":"Quota exceeded"} gives Quota exceeded, {"error_description":"Bad token"} gives
     * Bad token, and {"code":1} gives the body unchanged.
     */
    private String extractErrorMessage(String responseBody) {
        
        try {

            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode rootNode = objectMapper.readTree(responseBody);
        
            // path returns a missing node for an absent field, and asText(null) then yields null,
            // so absence falls through to the next field.
            String message = rootNode.path("message").asText(null); 

            if (message != null) {
                return message;
            }
        
            message = rootNode.path("error_description").asText(null);
            if (message == null) {
                return responseBody;
            }
            return message;
            
        } catch (Exception e) {
            // A body that is not JSON, such as an HTML error page, is only logged and then
            // returned as it is.
            logger.warn(e.getMessage());
        }
        
        return responseBody;
    }
    
    /**
     * For example, Adds two numbers becomes // Adds two numbers, while // Adds two numbers is
     * returned unchanged.
     */
    private String addCommentPrefix(String text) {
        if (text.startsWith("//")) {
            return text;
        }
    
        return new StringBuilder("// ").append(text).toString();
    }
    
    
}
