package com.evvania.katalon.session.core.model;

/**
 * The package a licence is activated for: the studio or the console engine.
 */
public enum KatalonPackage {
    KSE, ENGINE
}
