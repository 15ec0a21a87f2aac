/*
 * Names the kinds of licence: enterprise, free, trial and education.
 */
package com.evvania.katalon.session.core.model;

public enum LicenseType {
    ENTERPRISE, FREE, TRIAL, EDUCATION
}
