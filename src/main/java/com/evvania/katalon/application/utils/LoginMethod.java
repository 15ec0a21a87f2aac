package com.evvania.katalon.application.utils;

/**
 * How the user signs in: with credentials, or through the organization's single sign-on.
 */
public enum LoginMethod {
    CREDENTIAL, SSO
}
