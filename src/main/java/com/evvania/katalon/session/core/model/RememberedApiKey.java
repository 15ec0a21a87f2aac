/*
 * Holds an API key as the credential remembered for renewing the session.
 */
package com.evvania.katalon.session.core.model;

public class RememberedApiKey extends RememberedCredential {

    private final String value;

    public RememberedApiKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
