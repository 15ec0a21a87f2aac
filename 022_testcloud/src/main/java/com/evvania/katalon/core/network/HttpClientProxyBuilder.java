package com.evvania.katalon.core.network;

import com.evvania.katalon.network.apache.services.HttpProxyConfigurator;
import com.evvania.katalon.network.core.model.config.ProxyConfig;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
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

    public static HttpClientProxyBuilder create(ProxyConfig proxy, String url) throws URISyntaxException {
        HttpClientBuilder builder = HttpClientBuilder.create();
        HttpProxyConfigurator.getInstance().configureProxy(builder, proxy, null, new URI(url));
        if (proxy != null && StringUtils.isNotBlank(proxy.getUsername())) {
            CredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(new AuthScope(proxy.getHost(), proxy.getPort()),
                    new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword()));
            builder.setDefaultCredentialsProvider(credentials);
        }
        return new HttpClientProxyBuilder(builder);
    }

    public HttpClientBuilder getClientBuilder() {
        return clientBuilder;
    }
}
