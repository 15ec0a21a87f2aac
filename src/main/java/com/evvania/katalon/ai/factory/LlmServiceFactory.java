/*
 * createLlmService chooses an endpoint, headers and authentication by the config's type and passes
 * them to one OpenAiLlmService constructor, so every provider goes through the same
 * chat-completions client. Only the OpenAI-family types pass a model name, and every path passes
 * the config's maximum token count. Address, cast and session-read failures become a
 * StudioAssistException with a readable message. The injected services are shared by all calls on
 * this singleton.
 */
package com.evvania.katalon.ai.factory;

import com.evvania.katalon.ai.core.model.config.AzureOpenAIConfig;
import com.evvania.katalon.ai.core.model.config.OpenAIConfig;
import com.evvania.katalon.ai.core.model.config.StudioAssistConfig;
import com.evvania.katalon.ai.core.model.exception.StudioAssistBaseException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistException;
import com.evvania.katalon.ai.core.services.ILlmService;
import com.evvania.katalon.ai.core.services.ILlmServiceFactory;
import com.evvania.katalon.ai.internal.GenAiClient;
import com.evvania.katalon.ai.internal.IGenAiClient;
import com.evvania.katalon.ai.services.llm.OpenAiLlmService;
import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryService;
import com.evvania.katalon.network.core.model.Authentication;
import com.evvania.katalon.network.core.model.BearerAuthentication;
import com.evvania.katalon.network.core.services.IHttpClient;
import com.evvania.katalon.network.core.services.INetworkPreferences;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.services.ISessionService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Makes the chat model of a configuration: the platform's AI with the session's token (GEN_AI), an Azure
 * OpenAI deployment, or a chat-completions API with a personal key (OpenAI, Gemini, AWS Bedrock, any
 * OpenAI-compatible server; the config's base URL replaces the provider's address). The OpenAI address is
 * -DopenAiServerUrl when set.
 */
@Creatable
@Singleton
public class LlmServiceFactory implements ILlmServiceFactory {

    /**
     * Read on each call to getDefaultBaseUrl, so changing the system property affects services
     * created afterwards.
     */
    private static final String OPENAI_SERVER_URL_PROPERTY = "openAiServerUrl";

    private static final String GEMINI_BASE_URL = "https://generativelanguage.googleapis.com/v1beta/openai";

    private static final String AWS_BEDROCK_BASE_URL = "https://bedrock-runtime.us-east-1.amazonaws.com/openai/v1";

    @Inject
    private IEclipseContext context;

    @Inject
    private IHttpClient httpClient;

    @Inject
    private INetworkPreferences networkPreferences;

    @Inject
    private IDiscoveryService discoveryService;

    @Inject
    private ISessionService sessionService;

    /**
     * Makes a new GenAiClient on each call, injected from the same context.
     */
    public IGenAiClient createGenAiClient() {
        return ContextInjectionFactory.make(GenAiClient.class, context);
    }

    @Override
    public ILlmService createLlmService(StudioAssistConfig config) throws StudioAssistBaseException {
        // Checked before the switch because config.getType() would otherwise throw a
        // NullPointerException, which the catch below would report as an invalid address.
        if (config == null) {
            throw new StudioAssistException("No AI provider is set");
        }
        try {
            switch (config.getType()) {
                case GEN_AI: {
                    AuthenticationToken token = sessionService.getKatOneToken();
                    // The platform path needs a signed-in session; its access token becomes the
                    // bearer header.
                    if (token == null) {
                        throw new StudioAssistException("Sign in to use the platform's AI");
                    }
                    // A trailing slash on the platform URL is dropped before the path is appended,
                    // so a URL ending in "/" does not produce "//v1/...".
                    return create(URI.create(StringUtils.removeEnd(discoveryService.getServerUrl(ServerType.PLATFORM),
                            "/") + "/v1/llm/chat/completions"), new HashMap<>(),
                            new BearerAuthentication(token.getAccessToken()), null, config);
                }
                case AZURE_OPENAI: {
                    AzureOpenAIConfig azure = (AzureOpenAIConfig) config;
                    URI base = new URI(azure.getBaseUrl());
                    // Only the scheme, host and port of the Azure base URL are kept, and any path
                    // is discarded. A URL without a port gives -1, which URIBuilder leaves out.
                    // The result is /openai/deployments/<deployment>/chat/completions with
                    // api-version as a query parameter.
                    URI uri = new URIBuilder().setScheme(base.getScheme()).setHost(base.getHost())
                            .setPort(base.getPort())
                            .setPath("/openai/deployments/" + azure.getDeploymentName() + "/chat/completions")
                            .setParameter("api-version", azure.getApiVersion()).build();
                    Map<String, String> headers = new HashMap<>();
                    // Azure is authenticated by this header alone; no Authentication object is
                    // passed.
                    headers.put("api-key", azure.getApiKey());
                    return create(uri, headers, null, null, config);
                }
                case OPENAI:
                case OPENAI_COMPATIBLE:
                case GEMINI:
                case AWS_BEDROCK: {
                    OpenAIConfig openAi = (OpenAIConfig) config;
                    // A blank configured URL falls back to the type's default address.
                    // OPENAI_COMPATIBLE has no default, so without a URL it fails on the next
                    // check.
                    String baseUrl = StringUtils.defaultIfBlank(openAi.getBaseUrl(), getDefaultBaseUrl(openAi));
                    if (StringUtils.isBlank(baseUrl)) {
                        throw new StudioAssistException("Set the URL of the OpenAI-compatible server");
                    }
                    Map<String, String> headers = new HashMap<>();
                    // The organization header is sent only when an organization id is set.
                    if (StringUtils.isNotBlank(openAi.getOrganizationId())) {
                        headers.put("OpenAI-Organization", openAi.getOrganizationId());
                    }
                    // For example, a base URL ending in "/v1/" gives ".../v1/chat/completions".
                    return create(new URI(StringUtils.removeEnd(baseUrl, "/") + "/chat/completions"), headers,
                            new BearerAuthentication(openAi.getSecretKey()), openAi.getModelName(), config);
                }
                default:
                    throw new StudioAssistException("No AI provider is set");
            }
        } catch (URISyntaxException | IllegalArgumentException | NullPointerException e) {
            throw new StudioAssistException("The AI provider's address is not valid: " + e.getMessage());
        } catch (ClassCastException e) {
            throw new StudioAssistException("The " + config.getType() + " configuration is incomplete");
        } catch (IOException e) {
            throw new StudioAssistException("Cannot read the session: " + e.getMessage());
        }
    }

    private ILlmService create(URI endpoint, Map<String, String> headers, Authentication authentication,
            String model, StudioAssistConfig config) {
        return new OpenAiLlmService(endpoint, headers, authentication, model, config.getMaxToken(), httpClient,
                networkPreferences);
    }

    private static String getDefaultBaseUrl(OpenAIConfig config) {
        switch (config.getType()) {
            case OPENAI:
                // The property replaces only the server root. "/v1" is always appended, so a
                // property set to a server root yields that root plus "/v1".
                return System.getProperty(OPENAI_SERVER_URL_PROPERTY, "https://api.openai.com") + "/v1";
            case GEMINI:
                return GEMINI_BASE_URL;
            case AWS_BEDROCK:
                return AWS_BEDROCK_BASE_URL;
            default:
                return null;
        }
    }
}
