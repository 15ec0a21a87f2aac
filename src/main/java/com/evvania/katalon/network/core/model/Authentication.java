package com.evvania.katalon.network.core.model;

/**
 * How a request proves who sends it; the HTTP client turns each kind into an Authorization header.
 */
public abstract class Authentication {

    public static Authentication BearerAuthentication(String token) {
        return new BearerAuthentication(token);
    }
}
