/*
 * Keeps a thread-safe map of server addresses that is filled lazily from the discovery server's
 * /info answer. isDiscovered, getServerUrl and setServerUrl each call discover() first. discover()
 * compares the current system property with the server it last fetched from and fetches again only
 * when they differ. getServerInfo does the HTTP call and the JSON parsing, and isOnline is a
 * separate reachability probe that leaves the map alone.
 */
package com.evvania.katalon.discovery.services;

import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryManager;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.model.exception.HttpException;
import com.evvania.katalon.network.core.model.exception.NetworkErrorException;
import com.evvania.katalon.network.core.model.exception.UrlInvalidException;
import com.evvania.katalon.network.core.services.IHttpClient;
import com.evvania.katalon.session.core.model.UserConfig;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The discovery server is the one the program is pointed at (-DdiscoveryServerUrl=...); its /info names the
 * admin, sign-in, test-management, plugin store and platform servers. Discovery runs once per discovery server, on
 * first need; addresses set by the program afterwards win.
 */
@Creatable
@Singleton
public class DiscoveryManager implements IDiscoveryManager {

    public static final String DISCOVERY_SERVER_URL_PROPERTY = "discoveryServerUrl";

    public static final String DEFAULT_DISCOVERY_SERVER_URL = "https://platform.vendor.example";

    private static final String INFO_PATH = "/info";

    @Inject
    private IHttpClient httpClient;

    private final Map<ServerType, String> serverUrls = new ConcurrentHashMap<>();

    /**
     * The discovery server the map was last filled from. It is null until the first discovery, and
     * getDiscoveryServerUrl never returns null, so the first call always fetches.
     */
    private String discoveredFrom;

    /**
     * True only when the last fetch succeeded and named at least one server; it is written only
     * inside the synchronized discover().
     */
    private boolean discovered;

    @Override
    public String getDiscoveryServerUrl() {
        // An unset or blank property falls back to the default address.
        return StringUtils.defaultIfBlank(System.getProperty(DISCOVERY_SERVER_URL_PROPERTY),
                DEFAULT_DISCOVERY_SERVER_URL);
    }

    @Override
    public boolean isDiscovered() {
        discover();
        return discovered;
    }

    @Override
    public String getServerUrl(ServerType type) {
        discover();
        return serverUrls.get(type);
    }

    @Override
    public void setServerUrl(ServerType type, String url) {
        // Discovering first keeps a pending discovery from clearing this address just after it is
        // set. A blank or null url removes the entry instead, since ConcurrentHashMap rejects null
        // values.
        discover();
        if (StringUtils.isBlank(url)) {
            serverUrls.remove(type);
        } else {
            serverUrls.put(type, url);
        }
    }

    @Override
    public Map<ServerType, String> getServerInfo(String serverUrl) throws HttpException {
        if (StringUtils.isBlank(serverUrl)) {
            throw new UrlInvalidException("No server URL to discover from");
        }
        try {
            HttpResponse response = httpClient.get(new URI(StringUtils.removeEnd(serverUrl, "/") + INFO_PATH), null);
            // Any status other than 200, including other 2xx codes, counts as failure.
            if (response.getStatusCode() != 200) {
                throw new NetworkErrorException("Discovery at " + serverUrl + " answered " + response.getStatusCode());
            }
            return response.json(UserConfig.class).getServerInfo();
        } catch (URISyntaxException e) {
            throw new UrlInvalidException(e.getMessage());
        }
    }

    @Override
    public boolean isOnline(String serverUrl) {
        try {
            // Any answer below 500, including 4xx, counts as online; only a 5xx or a failed
            // connection counts as offline.
            return httpClient.connect(serverUrl, null).getStatusCode() < 500;
        } catch (HttpException e) {
            return false;
        }
    }

    /**
     * Synchronized so that concurrent first lookups fetch only once. Example: with the property
     * unset, the first call fetches from the default address and records it, and later calls
     * return at once until the property names another server. On failure discoveredFrom is still
     * set, so the same server is not asked again until the property changes.
     */
    private synchronized void discover() {
        String discoveryServerUrl = getDiscoveryServerUrl();
        if (Objects.equals(discoveryServerUrl, discoveredFrom)) {
            return;
        }
        discoveredFrom = discoveryServerUrl;
        // Clearing first drops the previous server's addresses and any set through setServerUrl,
        // so a failed fetch leaves the map empty.
        serverUrls.clear();
        try {
            serverUrls.putAll(getServerInfo(discoveryServerUrl));
            discovered = !serverUrls.isEmpty();
        } catch (HttpException e) {
            discovered = false;
            LogUtil.logError("Cannot discover the servers from " + discoveryServerUrl + ": " + e.getMessage());
        }
    }
}
