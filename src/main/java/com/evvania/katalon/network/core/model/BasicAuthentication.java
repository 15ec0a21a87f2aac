/*
 * Holds a username and password exactly as given, with no checks, for basic authentication. Both
 * are fixed once constructed.
 */
package com.evvania.katalon.network.core.model;

public class BasicAuthentication extends Authentication {

    private final String username;

    private final String password;

    public BasicAuthentication(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
