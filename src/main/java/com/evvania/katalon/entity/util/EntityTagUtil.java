package com.evvania.katalon.entity.util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads a list of tags (or ids) written with commas between them.
 */
public class EntityTagUtil {

    private EntityTagUtil() {
    }

    /**
     * The trimmed, non-empty items of the text in their order, each once; empty for null.
     */
    public static Set<String> parse(String tags) {
        Set<String> items = new LinkedHashSet<>();
        if (tags == null) {
            return items;
        }
        for (String item : tags.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
