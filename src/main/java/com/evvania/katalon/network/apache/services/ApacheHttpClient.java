/*
 * Sends HTTP requests through Apache HttpClient 4 over one pooled connection manager and one TLS
 * context, both set up once when the class loads. Each verb method builds a request and hands it
 * to sendRequest, which applies headers and authentication, gets a fresh client from
 * createHttpClient (timeouts, keep-alive, proxy), runs it, adding a proxy-auth client context when
 * a proxy is set, and turns the answer into the core HttpResponse through parseResponse. download
 * streams a body into a caller's stream with progress callbacks, while connect and rawExecute
 * build their clients the same way. The static Kerberos flag is passed to every proxy-auth context
 * these paths create.
 */
package com.evvania.katalon.network.apache.services;

import com.evvania.katalon.network.core.model.Authentication;
import com.evvania.katalon.network.core.model.BasicAuthentication;
import com.evvania.katalon.network.core.model.BearerAuthentication;
import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.model.exception.HttpException;
import com.evvania.katalon.network.core.model.exception.MalformedContentException;
import com.evvania.katalon.network.core.model.exception.NetworkErrorException;
import com.evvania.katalon.network.core.model.exception.ResponseErrorException;
import com.evvania.katalon.network.core.services.IDownloadProgress;
import com.evvania.katalon.network.core.services.IHttpClient;

import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Creatable lets the Eclipse injector build this class on demand, and Singleton makes it share one
 * instance within an injection context.
 */
@Singleton
@Creatable
public class ApacheHttpClient implements IHttpClient {

    /**
     * Cached result of getInstance; stays null until the first call.
     */
    private static IHttpClient instance;
    /**
     * One pool behind every client that createHttpClient builds, so connections are reused across
     * requests and across client instances.
     */
    private static PoolingHttpClientConnectionManager connectionManager;
    
    /**
     * TLS context used by the https socket factory, handed to the proxy configurator and exposed
     * through getSslContext.
     */
    private static SSLContext sc;
    
    /**
     * False until setKerberosSupported is called; read each time a proxy authentication context is
     * created, so a change affects later requests only.
     */
    private static boolean kerberosSupported;
    
    /**
     * In milliseconds, so one minute; used when options give no connect timeout.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 60_000;
    
    static {
        try {
            sc = SSLContext.getInstance("TLS");
            sc.init(getKeyManagers(), getTrustManagers(), null);
            // Plain sockets serve http, and https uses sc with the default hostname check, so
            // pooled https connections share the trust setup of sc.
            final Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
                    .<ConnectionSocketFactory> create()
                    .register("http", PlainConnectionSocketFactory.INSTANCE)
                    .register("https", new SSLConnectionSocketFactory(sc, SSLConnectionSocketFactory.getDefaultHostnameVerifier())).build();
            connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        } catch (Exception e) {
            // Any failure in the TLS setup falls back to the pool's own default socket factories,
            // so the manager is never null and the settings below always have a target.
            connectionManager = new PoolingHttpClientConnectionManager();
        }

        // A pooled connection idle for more than 1 ms is checked again before it is reused.
        connectionManager.setValidateAfterInactivity(1);
        // At most 2000 connections overall and 500 per route, so four routes can each reach their
        // full share at the same time.
        connectionManager.setMaxTotal(2000);
        connectionManager.setDefaultMaxPerRoute(500);
    }

    /**
     * Needs this class to be loaded by an OSGi framework, since the bundle and its BundleContext
     * come from it; the injector then builds the client from an Eclipse service context.
     */
    public static IHttpClient getInstance() {
        if (Objects.isNull(instance)) {
            Bundle bundle = FrameworkUtil.getBundle(ApacheHttpClient.class);
            BundleContext context = bundle.getBundleContext();
            IEclipseContext eclipseContext = EclipseContextFactory.getServiceContext(context);
            instance = ContextInjectionFactory.make(ApacheHttpClient.class, eclipseContext);
        }
        return instance;
    }
    
    public static SSLContext getSslContext() {
        return sc;
    }

    public static boolean isKerberosSupported() {
		return kerberosSupported;
	}
    
    public static void setKerberosSupported(boolean isKerberosSupported) {
		ApacheHttpClient.kerberosSupported = isKerberosSupported;
	}
    
    /**
     * An empty array means no client certificate is offered during TLS handshakes.
     */
    private static KeyManager[] getKeyManagers() throws GeneralSecurityException, IOException {
        return new KeyManager[0];
    }
    
    // uses the platform's default trust store to validate certificates
    private static TrustManager[] getTrustManagers() throws IOException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (GeneralSecurityException e) {
            // Turns setup errors into IOException; the static initializer catches any exception
            // and falls back to a default pool.
            throw new IOException(e);
        }
    }
    
    public HttpResponse delete(URI url, HttpOptions options) throws HttpException {
        HttpDelete req = new HttpDelete(url);
        return sendRequest(req, options);
    }

    /**
     * The caller owns os: it is written but not closed here. options is required, because its
     * proxy is read without a null check.
     */
    public void download(URI url, OutputStream os, HttpOptions options, IDownloadProgress progress)
            throws HttpException {
        HttpGet req = new HttpGet(url);
        applyHeaders(req, options);

        try (
                CloseableHttpClient httpClient = createHttpClient(req.getURI(), options);
                CloseableHttpResponse httpResponse = options.getProxy() == null ? httpClient.execute(req)
                        : httpClient.execute(
                                req,
                                HttpProxyConfigurator.getInstance()
                                        .createClientContextWithProxyAuth(options.getProxy(), req.getURI(),
                                                kerberosSupported));) {
            HttpEntity entity = httpResponse.getEntity();
            // An error answer is not the resource: nothing is written, and the answer is the error.
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode >= 400) {
                // The error body is read as UTF-8 into the message, so a 404 with body "missing"
                // gives "404 missing", and with no entity "404 ".
                throw new ResponseErrorException(statusCode + " " + (entity == null ? ""
                        : EntityUtils.toString(entity, StandardCharsets.UTF_8)), statusCode);
            }
            // A success with no entity writes nothing and fires no progress callbacks.
            if (entity == null) {
                return;
            }
            // The library reports a negative length when it is unknown, as with chunked transfer,
            // and that value reaches progress.start unchanged.
            long totalBytes = entity.getContentLength();
            if (Objects.nonNull(progress)) {
                progress.start(totalBytes);
            }

            try (InputStream is = entity.getContent();) {
                byte[] data = new byte[4096];
                int read = 0;
                // Running total passed to update after each chunk; a 10000-byte body read in full
                // chunks gives updates of 4096, 8192 and 10000, though read may return fewer bytes
                // per call.
                int totalReadBytes = 0;
                while ((read = is.read(data)) != -1) {
                    os.write(data, 0, read);
                    totalReadBytes += read;
                    if (Objects.nonNull(progress)) {
                        progress.update(totalReadBytes);
                    }
                }
                // finish runs only when the stream ends normally; an IOException mid-stream skips
                // it.
                if (Objects.nonNull(progress)) progress.finish();
            }
        } catch (IOException e) {
            // Connection failures, read errors and write errors on os all surface as
            // NetworkErrorException.
            throw new NetworkErrorException(e);
        }
    }

    /**
     * Null options mean only the default headers, no authentication, the default connect timeout
     * and no proxy.
     */
    public HttpResponse formPost(URI url, Map<String, String> params) throws HttpException {
        return this.formPost(url, params, null);
    }

    public HttpResponse formPost(URI url, Map<String, String> params, HttpOptions options) throws HttpException {
        HttpPost req = new HttpPost(url);
        // Set before applyHeaders runs, so a content-type among the caller's headers replaces it,
        // since setHeader overwrites by name.
        req.setHeader("content-type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType());

        // Each map entry becomes one name=value pair in the map's iteration order, encoded as
        // UTF-8, so an entry q with value "a b" is sent as q=a+b.
        List<BasicNameValuePair> nvps = params.entrySet().stream()
                .map(e -> new BasicNameValuePair(e.getKey(), e.getValue())).toList();
        req.setEntity(new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));

        return sendRequest(req, options);
    }

    public HttpResponse get(URI url) throws HttpException {
        return get(url, null);
    }

    @Override
    public HttpResponse get(URI url, HttpOptions options) throws HttpException {
        HttpGet req = new HttpGet(url);
        return sendRequest(req, options);
    }

    public HttpResponse jsonPost(URI url, String jsonString) throws HttpException {
        return this.jsonPost(url, jsonString, null);
    }

    public HttpResponse jsonPost(URI url, String jsonString, HttpOptions options) throws HttpException {
        HttpPost req = new HttpPost(url);
        req.setHeader("content-type", ContentType.APPLICATION_JSON.getMimeType());

        // The string is sent as given, without any JSON check, as UTF-8 bytes.
        StringEntity entity = new StringEntity(jsonString, StandardCharsets.UTF_8);
        req.setEntity(entity);
        return sendRequest(req, options);
    }

    public HttpResponse post(URI url, HttpEntity entity) throws HttpException {
        return this.post(url, entity, null);
    }

    public HttpResponse post(URI url, HttpEntity entity, HttpOptions options) throws HttpException {
        HttpPost req = new HttpPost(url);
        // With this header already on the request, the entity's own content type is not added to
        // it.
        req.setHeader("content-type", ContentType.APPLICATION_JSON.getMimeType());

        req.setEntity(entity);
        return sendRequest(req, options);
    }

    public HttpResponse jsonPut(URI url, String jsonString, HttpOptions options) throws HttpException {
        HttpPut req = new HttpPut(url);
        req.setHeader("content-type", ContentType.APPLICATION_JSON.getMimeType());

        StringEntity entity = new StringEntity(jsonString, StandardCharsets.UTF_8);
        req.setEntity(entity);
        return sendRequest(req, options);
    }

    public HttpResponse put(URI url, HttpEntity entity) throws HttpException {
        return this.put(url, entity, null);
    }

    /**
     * No content-type is set here, so the entity's own type, if it has one, is what gets sent.
     */
    public HttpResponse put(URI url, HttpEntity entity, HttpOptions options) throws HttpException {
        HttpPut req = new HttpPut(url);

        req.setEntity(entity);
        return sendRequest(req, options);
    }

    public HttpResponse patch(URI url, HttpEntity entity) throws HttpException {
        return this.patch(url, entity, null);
    }

    public HttpResponse patch(URI url, HttpEntity entity, HttpOptions options) throws HttpException {
        HttpPatch req = new HttpPatch(url);
        req.setHeader("content-type", ContentType.APPLICATION_JSON.getMimeType());

        req.setEntity(entity);
        return sendRequest(req, options);
    }

	@Override
	public HttpResponse connect(String baseUrl, HttpOptions httpOptions) throws HttpException {
		try {
		    URI uri = new URI(baseUrl);
		    URIBuilder builder = new URIBuilder()
		            .setScheme(uri.getScheme())
		            .setHost(uri.getHost())
		            .setPort(uri.getPort());

		    uri = builder.build();
		    HttpGet request = new HttpGet(uri);

		    Map<String, String> headers = httpOptions == null ? null : httpOptions.getHeaders();
		    if (headers != null) {
		    	headers.forEach((k, v) -> request.setHeader(k, v));
		    }
		    
		    Authentication authentication = httpOptions == null ? null : httpOptions.getAuthentication();
		    if (authentication != null) {
		    	if (authentication instanceof BasicAuthentication basicAuth) {
		    		String credentials = basicAuth.getUsername() + ":" + basicAuth.getPassword();
		    		String encodedCredentials = Base64.getEncoder().encodeToString(credentials.getBytes());
		    		request.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + encodedCredentials);
		    	} else if (authentication instanceof BearerAuthentication bearerAuth) {
		    		String token = bearerAuth.getToken();
		    		request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
		    	}
		    }

		    // Client and response close on exit, after parseResponse has buffered the body.
		    try (
		            CloseableHttpClient httpClient = createHttpClient(request.getURI(), httpOptions);
		            CloseableHttpResponse response = httpOptions == null || httpOptions.getProxy() == null ? httpClient.execute(request)
		                    : httpClient.execute(
		                            request,
		                            HttpProxyConfigurator.getInstance()
		                                    .createClientContextWithProxyAuth(httpOptions.getProxy(), request.getURI(),
		                                            kerberosSupported));) {
		    	return parseResponse(response);
		    } catch (IOException e) {
		        throw new NetworkErrorException(e);
		    }
		} catch (URISyntaxException e) {
		    throw new NetworkErrorException(e);
		}
	}

    // the returned response is left open for the caller to consume
    public org.apache.http.HttpResponse rawExecute(HttpUriRequest request, HttpOptions options)
            throws IOException, GeneralSecurityException {
        // options is required, as its proxy is read without a null check. Closing this client does
        // not shut down the shared pool, so the returned response can still be read.
        try (CloseableHttpClient httpClient = createHttpClient(request.getURI(), options)) {
            CloseableHttpResponse response = options.getProxy() == null ? httpClient.execute(request)
                    : httpClient.execute(
                            request,
                            HttpProxyConfigurator.getInstance()
                                    .createClientContextWithProxyAuth(options.getProxy(),
                                            request.getURI(), kerberosSupported));
            return response;
        } catch (IOException ex) {
            throw ex;
        }
    }

    /**
     * Builds a new client for each request over the shared pool, so request settings never leak
     * between calls.
     */
    private CloseableHttpClient createHttpClient(URI requestUrl, HttpOptions options) {
        final HttpClientBuilder builder = HttpClients.custom();
        builder.setConnectionManager(connectionManager);
        // Without this, closing the per-request client in try-with-resources would shut down the
        // static pool for every later request.
        builder.setConnectionManagerShared(true);

        builder.setSSLContext(sc);
        builder.setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier());

        final org.apache.http.client.config.RequestConfig.Builder requestBuilder = RequestConfig.custom();
        
        // A null timeout falls back to one minute; zero is passed on, which the library treats as
        // no limit.
        if (options != null && options.getConnectTimeout() != null) {
            requestBuilder.setConnectTimeout(options.getConnectTimeout());
        } else {
            requestBuilder.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        }

        // With no socket timeout in options, none is set and the library default applies.
        if (options != null && options.getSocketTimeout() != null) {
            requestBuilder.setSocketTimeout(options.getSocketTimeout());
        }

        builder.setDefaultRequestConfig(requestBuilder.build());
        // keep-alive duration comes from the server's "timeout" parameter in seconds, else 1 ms
        builder.setKeepAliveStrategy((response, context) -> {
            HeaderElementIterator it = new BasicHeaderElementIterator(
                    response.headerIterator(HTTP.CONN_KEEP_ALIVE));
            while (it.hasNext()) {
                HeaderElement he = it.nextElement();
                String param = he.getName();
                String value = he.getValue();

                if (param.equalsIgnoreCase("timeout") && value != null) {
                    try {
                        // For "Keep-Alive: timeout=5, max=100" this returns 5000 ms; "max" is
                        // skipped, and a non-numeric timeout moves on to the next element.
                        return Long.parseLong(value) * 1000;
                    } catch (NumberFormatException ignore) {
                    }
                }
            }

            return 1;
        });

        // With null options no proxy setup happens; otherwise the configurator gets the proxy even
        // when it is null, along with sc and the target URL.
        if (options != null) {
            HttpProxyConfigurator.getInstance().configureProxy(builder, options.getProxy(), sc, requestUrl);
        }

        return builder.build();
    }
    
    /**
     * Wraps the entity in BufferedHttpEntity so it can be read twice, once as the UTF-8 body
     * string and again as the content stream. No entity gives an empty body and null content.
     * Headers are copied in response order, with capacity sized to their count.
     */
    private HttpResponse parseResponse(org.apache.http.HttpResponse response) throws HttpException {
        try {
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity() != null ? new BufferedHttpEntity(response.getEntity()) : null;
            InputStream inputStream = entity != null ? entity.getContent() : null;
            String body = entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : "";

            HttpResponse.Builder responseBuilder = new HttpResponse.Builder();
            responseBuilder.setCapacity(response.getAllHeaders().length);
            for (Header h : response.getAllHeaders()) {
                responseBuilder.addHeader(h.getName(), h.getValue());
            }
            return responseBuilder.statusCode(statusCode)
                    .body(body)
                    .content(inputStream)
                    .build();
        } catch (IOException e) {
            // Any read failure while buffering becomes MalformedContentException, without the
            // underlying IOException.
            throw new MalformedContentException();
        }
    }

    /**
     * Common path for every verb method; unlike download and rawExecute, it accepts null options.
     */
    private HttpResponse sendRequest(HttpRequestBase req, HttpOptions options) throws HttpException {
        applyHeaders(req, options);

        try (
                CloseableHttpClient httpClient = createHttpClient(req.getURI(), options);
                CloseableHttpResponse response = options == null || options.getProxy() == null ? httpClient.execute(req)
                        : httpClient.execute(req,
                                HttpProxyConfigurator.getInstance()
                                        .createClientContextWithProxyAuth(options.getProxy(), req.getURI(),
                                                kerberosSupported));) {
            // parseResponse runs inside the try so the body is read before the response is closed
            // and its connection goes back to the pool.
            return parseResponse(response);
        } catch (IOException e) {
            throw new NetworkErrorException(e);
        }
    }

    /**
     * Later steps win because setHeader replaces by name: a caller header named accept overrides
     * the JSON default, and authentication replaces any authorization header given in options.
     */
    private void applyHeaders(HttpRequestBase httpRequest, HttpOptions options) {
        // default headers, then the caller's headers and authentication
        httpRequest.setHeader("accept", "application/json");
        httpRequest.setHeader("sec-fetch-mode", "cors");
        httpRequest.setHeader("sec-fetch-dest", "empty");
        httpRequest.setHeader("sec-fetch-site", "same-site");

        // Null options leave the four defaults plus any content-type the calling method set.
        if (options == null) {
            return;
        }

        Map<String, String> headers = options.getHeaders();
        if (headers != null) {
            headers.forEach((k, v) -> httpRequest.setHeader(k, v));
        }

        Authentication authentication = options.getAuthentication();
        if (authentication == null) {
            return;
        }

        // Any other Authentication type adds no Authorization header.
        if (authentication instanceof BasicAuthentication basicAuth) {
            // Username "user" with password "pw" gives "user:pw", sent as "Basic dXNlcjpwdw==".
            String credentials = basicAuth.getUsername() + ":" + basicAuth.getPassword();
            String encodedCredentials = Base64.getEncoder().encodeToString(credentials.getBytes());
            httpRequest.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + encodedCredentials);
        } else if (authentication instanceof BearerAuthentication bearerAuth) {
            String token = bearerAuth.getToken();
            httpRequest.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        }
    }
}
