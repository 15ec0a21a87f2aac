package com.evvania.katalon.api;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Base of the clients of the platform server, which answers JSON and expects browser-style (CORS) fetches.
 */
public class PlatformService extends BaseService {

    protected void applyCommonHeaders(HttpUriRequest request, String baseUrl, boolean corsRequest) {
        request.setHeader("Accept", "application/json");
        if (corsRequest) {
            request.setHeader("Origin", baseUrl);
            request.setHeader("sec-fetch-mode", "cors");
            request.setHeader("sec-fetch-dest", "empty");
            request.setHeader("sec-fetch-site", "same-site");
        }
    }
}
