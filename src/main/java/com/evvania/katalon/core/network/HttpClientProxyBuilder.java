package com.evvania.katalon.core.network;

import com.evvania.katalon.network.apache.services.HttpProxyConfigurator;
import com.evvania.katalon.network.core.model.config.ProxyConfig;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * An HTTP client builder that sends a request to the URL through the proxy, unless there is none or the URL's
 * host bypasses it, and answers the proxy's challenge with its credentials.
 */
public class HttpClientProxyBuilder {

    private final HttpClientBuilder clientBuilder;

    private HttpClientProxyBuilder(HttpClientBuilder clientBuilder) {
        this.clientBuilder = clientBuilder;
    }

    public static HttpClientProxyBuilder create(ProxyConfig proxy, String url) throws URISyntaxException, IOException {
        HttpClientBuilder builder = HttpClientBuilder.create();
        URI uri = new URI(url);
        HttpProxyConfigurator.getInstance().configureProxy(builder, proxy, null, uri);
        if (proxy != null) {
            builder.setDefaultCredentialsProvider(((HttpClientContext) HttpProxyConfigurator.getInstance()
                    .createClientContextWithProxyAuth(proxy, uri, false)).getCredentialsProvider());
        }
        return new HttpClientProxyBuilder(builder);
    }

    public HttpClientBuilder getClientBuilder() {
        return clientBuilder;
    }
}
