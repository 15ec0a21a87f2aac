package com.evvania.katalon.core.driver;

/**
 * A kind of driver a run drives its application under test with.
 */
public interface DriverType {
}
