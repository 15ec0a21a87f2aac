/*
 * Holds the signed-in user's e-mail, first name and trial expiration date. Only the e-mail has a
 * setter.
 */
package com.evvania.katalon.session.core.model;

import java.util.Date;

public class User {

    private String email;

    private String firstName;

    private Date trialExpirationDate;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public Date getTrialExpirationDate() {
        return trialExpirationDate;
    }
}
