/*
 * A Gson adapter that writes LocalDateTime values as JSON strings and reads them back. JSON null
 * stands for a null value in both directions.
 */
package com.evvania.katalon.core.json.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDateTime;

/**
 * Writes and reads a LocalDateTime as its ISO-8601 text, e.g. "2025-01-31T09:30:00".
 */
public class LocalDateTimeAdapter extends TypeAdapter<LocalDateTime> {

    @Override
    public void write(JsonWriter out, LocalDateTime value) throws IOException {
        // A null value becomes JSON null rather than the text "null".
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.toString());
        }
    }

    @Override
    public LocalDateTime read(JsonReader in) throws IOException {
        // The null token must be consumed with nextNull before returning, or the reader would stay
        // on it.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Text that is not an ISO local date-time makes parse throw DateTimeParseException.
        return LocalDateTime.parse(in.nextString());
    }
}
