/*
 * Declares the requests the program sends: GET, POST and PUT with an Apache HttpEntity body, JSON
 * and form posts, a streamed download and a connectivity probe. Failures are reported as
 * HttpException or its subtypes.
 */
package com.evvania.katalon.network.core.services;

import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.model.exception.HttpException;

import java.io.OutputStream;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * The program's HTTP client. Options may be null.
 */
public interface IHttpClient {

    HttpResponse get(URI url, HttpOptions options) throws HttpException;

    HttpResponse post(URI url, HttpEntity entity, HttpOptions options) throws HttpException;

    HttpResponse put(URI url, HttpEntity entity, HttpOptions options) throws HttpException;

    HttpResponse jsonPost(URI url, String jsonString, HttpOptions options) throws HttpException;

    HttpResponse formPost(URI url, Map<String, String> params, HttpOptions options) throws HttpException;

    /**
     * Returns nothing because the body goes to the caller's stream. The progress listener's
     * contract covers size, running total and end.
     */
    void download(URI url, OutputStream os, HttpOptions options, IDownloadProgress progress) throws HttpException;

    /**
     * Sends a GET to the scheme, host and port of the given URL.
     */
    HttpResponse connect(String baseUrl, HttpOptions options) throws HttpException;
}
