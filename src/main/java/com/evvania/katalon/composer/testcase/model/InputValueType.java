package com.evvania.katalon.composer.testcase.model;

/**
 * The kinds of value an input of a test step holds.
 */
public enum InputValueType {
    String, Number, Boolean, Null, Variable, GlobalVariable, Property, Map, MethodCall
}
