/*
 * Wraps a Gson JsonObject in a fluent builder in which each ObjectBuilder method adds one key and
 * returns the same builder, so calls chain. Nested objects and arrays are filled by a Consumer
 * that gets a fresh builder, and the result is attached under the key once the consumer returns.
 * One shared Gson instance turns every value into a JSON tree.
 */
package com.evvania.katalon.core.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.Consumer;

/**
 * Builds JSON text a key at a time, e.g. {@code JsonBuilder.object().property("type", "Execution").array("sorts",
 * "order,desc").toJson()}; keys keep the order they were added in.
 */
public class JsonBuilder {

    private static final Gson GSON = new Gson();

    private JsonBuilder() {
    }

    public static ObjectBuilder object() {
        return new ObjectBuilder();
    }

    public static class ObjectBuilder {

        private final JsonObject json = new JsonObject();

        public ObjectBuilder property(String key, Object value) {
            // A null value becomes JSON null, and adding a key that is already present replaces
            // its value.
            json.add(key, GSON.toJsonTree(value));
            return this;
        }

        /**
         * An array of the values, empty when none is given.
         */
        public ObjectBuilder array(String key, Object... values) {
            JsonArray array = new JsonArray();
            // Each argument becomes one element, so array("sorts", "order,desc") yields
            // ["order,desc"], one string and not two.
            for (Object value : values) {
                array.add(GSON.toJsonTree(value));
            }
            json.add(key, array);
            return this;
        }

        public ObjectBuilder array(String key, Consumer<ArrayBuilder> items) {
            ArrayBuilder array = new ArrayBuilder();
            items.accept(array);
            json.add(key, array.json);
            return this;
        }

        public ObjectBuilder object(String key, Consumer<ObjectBuilder> properties) {
            ObjectBuilder object = new ObjectBuilder();
            properties.accept(object);
            json.add(key, object.json);
            return this;
        }

        public JsonElement build() {
            return json;
        }

        public String toJson() {
            // Compact output, with keys in insertion order.
            return GSON.toJson(json);
        }
    }

    public static class ArrayBuilder {

        private final JsonArray json = new JsonArray();

        public ArrayBuilder push(Object value) {
            // A ready JsonElement, such as one from ObjectBuilder.build(), goes in as it is
            // instead of being converted, which lets built objects be pushed into an array.
            json.add(value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
            return this;
        }
    }
}
