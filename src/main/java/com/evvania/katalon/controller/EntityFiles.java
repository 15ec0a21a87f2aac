package com.evvania.katalon.controller;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Reads and writes the files of the project's entities: JSON of the entity's fields that are not transient, and
 * "type", the simple name of its class.
 */
final class EntityFiles {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final String TYPE = "type";

    private EntityFiles() {
    }

    static void write(File file, Object entity) throws IOException {
        JsonObject json = GSON.toJsonTree(entity).getAsJsonObject();
        json.addProperty(TYPE, entity.getClass().getSimpleName());
        Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), GSON.toJson(json), StandardCharsets.UTF_8);
    }

    /**
     * The entity of the file, of the class that its type names among the given ones; the first one when it names
     * none.
     */
    @SafeVarargs
    static <T> T read(File file, Class<? extends T>... types) throws IOException {
        JsonObject json = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        String type = json.has(TYPE) ? json.get(TYPE).getAsString() : null;
        Class<? extends T> entityClass = Arrays.stream(types).filter(t -> t.getSimpleName().equals(type)).findFirst()
                .orElse(types[0]);
        return GSON.fromJson(json, entityClass);
    }
}
