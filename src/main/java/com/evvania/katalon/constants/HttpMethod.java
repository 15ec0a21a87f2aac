package com.evvania.katalon.constants;

/**
 * The HTTP methods a request names in a batch of requests.
 */
public enum HttpMethod {
    PATCH
}
