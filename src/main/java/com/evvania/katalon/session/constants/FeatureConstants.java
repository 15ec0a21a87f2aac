package com.evvania.katalon.session.constants;

public class FeatureConstants {

    /**
     * The quota value that means no limit.
     */
    public static final int UNLIMITED_QUOTA = -1;
}
