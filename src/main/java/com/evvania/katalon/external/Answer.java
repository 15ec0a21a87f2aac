/*
 * Two-valued enum: getValue numbers the constants from one (YES is 1, NO is 2), and toString gives
 * the bare constant name.
 */
package com.evvania.katalon.external;

public enum Answer {
    YES,
    NO;

    public int getValue() {
        return ordinal() + 1;
    }

    @Override
    public String toString() {
        return name();
    }
}
