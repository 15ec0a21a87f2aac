package com.evvania.katalon.session.core.model;

import java.util.Optional;

/**
 * Why and when the session is going to end, handed to the token check's expiration handler.
 */
public class SessionExpireSchedule {

    public enum Reason {
        TOKEN_WILL_EXPIRE_AND_NO_WAY_TO_RENEW
    }

    private final Reason reason;

    private final String message;

    private final Optional<?> expireAt;

    public SessionExpireSchedule(Reason reason, String message, Optional<?> expireAt) {
        this.reason = reason;
        this.message = message;
        this.expireAt = expireAt;
    }

    public Reason getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }
}
