/*
 * Looks up the AWS machine image record with one GET to the admin server, falling back to the
 * discovery server when no admin URL is known. Every failure along the way ends in null, from
 * building the URI to reading the JSON.
 */
package com.evvania.katalon.session.utils;

import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryManager;
import com.evvania.katalon.license.models.AwsKatalonAmi;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.services.IHttpClient;

import jakarta.inject.Inject;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Asks the admin server for the product's AWS machine images and their licences.
 */
@Creatable
public class AwsKatalonUtil {

    /**
     * Appended after one trailing slash is removed from the server URL.
     */
    private static final String AWS_KATALON_AMI_PATH = "/api/v1/aws-katalon-ami";

    @Inject
    private IHttpClient httpClient;

    @Inject
    private IDiscoveryManager discoveryManager;

    /**
     * Null when the server has none or cannot be asked.
     */
    public AwsKatalonAmi getAwsKatalonAmi() {
        String serverUrl = StringUtils.defaultIfBlank(discoveryManager.getServerUrl(ServerType.ADMIN),
                discoveryManager.getDiscoveryServerUrl());
        try {
            HttpResponse response = httpClient.get(new URI(StringUtils.removeEnd(serverUrl, "/") + AWS_KATALON_AMI_PATH),
                    null);
            // Only a 200 answer is parsed; any other status gives null without logging, while
            // exceptions are logged below.
            return response.getStatusCode() == 200 ? response.json(AwsKatalonAmi.class) : null;
        } catch (Exception e) {
            LogUtil.logError(e);
            return null;
        }
    }
}
