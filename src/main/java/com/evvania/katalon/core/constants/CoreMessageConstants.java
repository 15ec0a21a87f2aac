/*
 * Holds the user-facing text shown when a sign-in session has expired.
 */
package com.evvania.katalon.core.constants;

public class CoreMessageConstants {

    public static final String MSG_ERR_TOKEN_EXPIRED = "Your session has expired. Please sign in again.";
}
