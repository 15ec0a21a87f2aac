package com.evvania.katalon.session.core.model;

/**
 * A notice the server attaches to an activation.
 */
public class ActivationNotice {
}
