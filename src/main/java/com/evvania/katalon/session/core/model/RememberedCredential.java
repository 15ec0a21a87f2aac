package com.evvania.katalon.session.core.model;

/**
 * A credential kept in secure storage to renew the session.
 */
public abstract class RememberedCredential {

    public enum CredentialType {
        API_KEY
    }
}
