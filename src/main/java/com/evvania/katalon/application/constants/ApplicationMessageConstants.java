/*
 * Holds two fixed user-facing messages: a failed licence check or renewal, and an expiring session
 * that cannot be renewed.
 */
package com.evvania.katalon.application.constants;

public class ApplicationMessageConstants {

    public static final String LICENSE_ERROR_RENEW = "Unable to check or renew the licence.";

    public static final String TOKEN_WILL_EXPIRE_AND_NO_WAY_TO_RENEW_MESSAGE = "Your session is about to expire and cannot be renewed. Please sign in again.";
}
