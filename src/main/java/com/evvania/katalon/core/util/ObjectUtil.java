package com.evvania.katalon.core.util;

import com.google.gson.Gson;

/**
 * Deep copies of plain data objects.
 */
public class ObjectUtil {

    private static final Gson GSON = new Gson();

    private ObjectUtil() {
    }

    /**
     * A copy made through the object's JSON form, so it works for classes that are not Serializable.
     */
    public static Object clone(Object object) {
        if (object == null) {
            return null;
        }
        return GSON.fromJson(GSON.toJson(object), object.getClass());
    }
}
