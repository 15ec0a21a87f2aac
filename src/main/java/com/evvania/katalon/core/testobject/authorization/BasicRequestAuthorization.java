package com.evvania.katalon.core.testobject.authorization;

/**
 * HTTP basic authorization of the requests of an API collection: a user name and a password.
 */
public class BasicRequestAuthorization {

    private String username;

    private String password;

    public BasicRequestAuthorization(String username, String password) {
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
