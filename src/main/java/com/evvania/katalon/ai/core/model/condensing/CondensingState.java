package com.evvania.katalon.ai.core.model.condensing;

import java.util.ArrayList;
import java.util.List;

/**
 * The segments a conversation is condensed into so far; they do not overlap.
 */
public class CondensingState {

    private final List<CondensedSegment> segments = new ArrayList<>();

    public List<CondensedSegment> getSegments() {
        return segments;
    }
}
