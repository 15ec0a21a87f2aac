package com.evvania.katalon.entity.util;

import java.util.UUID;

public class Util {

    private Util() {
    }

    /**
     * A new random id for an entity.
     */
    public static String generateGuid() {
        return UUID.randomUUID().toString();
    }
}
