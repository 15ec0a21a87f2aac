/*
 * Holds one bearer token, fixed at construction. Authentication.BearerAuthentication(token) is its
 * factory.
 */
package com.evvania.katalon.network.core.model;

public class BearerAuthentication extends Authentication {

    private final String token;

    public BearerAuthentication(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
