// Stands in for the maker's URL helper of its network library (com.katalon.network.core.utils.UrlParser).
package com.katalon.network.core.utils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Parts of a URL.
 */
public final class UrlParser {

    private UrlParser() {
    }

    /**
     * The scheme, host and port of a URL, e.g. "http://127.0.0.1:8080" of "http://127.0.0.1:8080/mcp?x=1".
     */
    public static String parseBaseUrl(String url) throws MalformedURLException {
        URL parsed = new URL(url);
        if (parsed.getHost().isEmpty()) {
            throw new MalformedURLException("No host in " + url);
        }
        return parsed.getProtocol() + "://" + parsed.getHost() + (parsed.getPort() == -1 ? "" : ":" + parsed.getPort());
    }

    /**
     * The host of a URL; the text itself when it is no URL.
     */
    public static String parseHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            return url;
        }
    }
}
