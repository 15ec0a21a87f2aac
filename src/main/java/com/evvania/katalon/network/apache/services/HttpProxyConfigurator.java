/*
 * Applies a ProxyConfig to Apache HttpClient requests in two independent steps. configureProxy
 * sets the proxy on a client builder unless the target host matches the bypass list.
 * createClientContextWithProxyAuth builds the per-request context that supplies the proxy
 * credentials and, when asked, puts Kerberos negotiation ahead of basic authentication. No state
 * is kept beyond the lazily created shared instance.
 */
package com.evvania.katalon.network.apache.services;

import com.evvania.katalon.network.core.model.config.ProxyConfig;

import java.io.IOException;
import java.net.URI;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.KerberosSchemeFactory;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;

/**
 * Routes the client's requests through the configured proxy and answers the proxy's authentication challenge.
 */
public class HttpProxyConfigurator {

    private static HttpProxyConfigurator instance;

    /**
     * Creates the instance lazily under the class lock, so concurrent first callers still share a
     * single instance.
     */
    public static synchronized HttpProxyConfigurator getInstance() {
        if (instance == null) {
            instance = new HttpProxyConfigurator();
        }
        return instance;
    }

    /**
     * A context carrying the proxy's credentials; with Kerberos, the SPNEGO and Kerberos schemes are offered first.
     */
    public HttpContext createClientContextWithProxyAuth(ProxyConfig proxy, URI target, boolean kerberosSupported)
            throws IOException {
        HttpClientContext context = HttpClientContext.create();
        // Credentials are scoped to the proxy's own host and port, so they are offered only to the
        // proxy. With a blank username the context carries none.
        if (StringUtils.isNotBlank(proxy.getUsername())) {
            CredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(new AuthScope(proxy.getHost(), proxy.getPort()),
                    new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword()));
            context.setCredentialsProvider(credentials);
        }
        if (kerberosSupported) {
            // This registry replaces the default one for this context, so only SPNEGO, Kerberos
            // and basic are available while Kerberos is on.
            context.setAuthSchemeRegistry(RegistryBuilder.<AuthSchemeProvider> create()
                    .register(AuthSchemes.SPNEGO, new SPNegoSchemeFactory(true))
                    .register(AuthSchemes.KERBEROS, new KerberosSchemeFactory(true))
                    .register(AuthSchemes.BASIC, new BasicSchemeFactory())
                    .build());
        }
        return context;
    }

    /**
     * Sets the proxy on the builder unless there is none or the request's host bypasses it.
     */
    public void configureProxy(HttpClientBuilder builder, ProxyConfig proxy, SSLContext sc, URI requestUrl) {
        if (proxy == null || StringUtils.isBlank(proxy.getHost()) || isExcluded(proxy, requestUrl)) {
            return;
        }
        builder.setProxy(new HttpHost(proxy.getHost(), proxy.getPort()));
    }

    private boolean isExcluded(ProxyConfig proxy, URI requestUrl) {
        String host = requestUrl == null ? null : requestUrl.getHost();
        if (host == null || StringUtils.isBlank(proxy.getExceptionList())) {
            return false;
        }
        for (String exception : proxy.getExceptionList().split("[|,;]")) {
            // Turns a wildcard entry into a regex. For example, "*.corp.local" quotes to
            // \Q*.corp.local\E and becomes \Q\E.*\Q.corp.local\E, which matches
            // "build.corp.local". String.matches needs the whole host to match, "(?i)" ignores
            // case, and blank entries such as a trailing "|" are skipped.
            String pattern = Pattern.quote(exception.trim()).replace("*", "\\E.*\\Q");
            if (!exception.isBlank() && host.matches("(?i)" + pattern)) {
                return true;
            }
        }
        return false;
    }
}
