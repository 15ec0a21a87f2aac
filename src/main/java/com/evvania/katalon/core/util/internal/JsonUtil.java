/*
 * Converts between objects and JSON with two shared Gson instances, one compact and one
 * pretty-printing; the one-argument toJson uses the compact one.
 */
package com.evvania.katalon.core.util.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * JSON through Gson, field names as they are.
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();

    private JsonUtil() {
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    /**
     * Takes a Type, such as one from a TypeToken, for generic targets like a list of some class
     * that a Class cannot express.
     */
    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object object) {
        return toJson(object, false);
    }

    public static String toJson(Object object, boolean prettyPrint) {
        return (prettyPrint ? PRETTY_GSON : GSON).toJson(object);
    }
}
