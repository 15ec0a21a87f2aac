package com.evvania.katalon.session.core.model;

/**
 * A notice the server attaches to an activation, shown to the user.
 */
public class ActivationNotice {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
