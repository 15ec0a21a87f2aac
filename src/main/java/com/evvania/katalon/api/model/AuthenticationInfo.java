/*
 * Empty base type shared by AuthenticationToken and CombinedAuthenticationToken.
 */
package com.evvania.katalon.api.model;

public class AuthenticationInfo {

}
