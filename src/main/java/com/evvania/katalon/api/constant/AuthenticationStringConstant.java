/*
 * Holds string constants for authentication: a default server base URL, two property key names,
 * and the OpenID Connect token and logout paths.
 */
package com.evvania.katalon.api.constant;

public class AuthenticationStringConstant {

    public static final String AUTH_API_SERVER = "https://login.authserver.example";

    public static final String AUTH_SSO_SERVER_PROP = "ssoServerUrl";

    public static final String AUTH_SERVER_PROP = "authenticationServerUrl";

    public static final String AUTH_TOKEN_PATH = "/realms/katalon/protocol/openid-connect/token";

    public static final String AUTH_LOGOUT_PATH = "/realms/katalon/protocol/openid-connect/logout";

}
