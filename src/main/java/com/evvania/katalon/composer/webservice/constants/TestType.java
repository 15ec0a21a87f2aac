package com.evvania.katalon.composer.webservice.constants;

import java.util.Arrays;
import java.util.List;

/**
 * The kinds of generated API tests, each run by the fuzzers of the API fuzzer named here. Stored by constant
 * name.
 */
public enum TestType {
    POSITIVE("Positive", "\u2714", "HappyPathFuzzer"),
    NEGATIVE("Negative", "\u2718", "RemoveFieldsFuzzer", "InvalidValuesInFieldsFuzzer"),
    SECURITY("Security", "\u2694", "SqlInjectionInStringFieldsFuzzer", "BypassAuthenticationFuzzer"),
    EDGE_CASE("Edge Case", "\u26A0", "VeryLargeStringsFuzzer", "EmptyStringsInFieldsFuzzer");

    private final String displayName;

    private final String icon;

    private final List<String> fuzzers;

    TestType(String displayName, String icon, String... fuzzers) {
        this.displayName = displayName;
        this.icon = icon;
        this.fuzzers = List.of(fuzzers);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIcon() {
        return icon;
    }

    public List<String> getFuzzers() {
        return fuzzers;
    }

    /**
     * The type whose tests the fuzzer runs; null for a fuzzer of no type.
     */
    public static TestType fromFuzzer(String fuzzer) {
        return Arrays.stream(values()).filter(type -> type.fuzzers.contains(fuzzer)).findFirst().orElse(null);
    }
}
