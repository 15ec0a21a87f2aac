/*
 * Ranks servers by keyword overlap with the prompt and keeps no state between calls. Each prompt
 * word counts once, because words returns a set. For example, "Open the browser page" gives {open,
 * browser, page}, since "the" is too short, and a server whose text contains "browser" and "page"
 * scores 2.
 */
package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.model.agent.CapabilityManifest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Chooses the servers not loaded yet whose names, tool names or tool descriptions share words (of 4 letters
 * or more) with the task, most shared words first.
 */
public class KeywordToolSelector {

    public List<String> selectServers(String userPrompt, CapabilityManifest manifest, Set<String> activeServers) {
        // A null manifest or prompt gives an empty list. activeServers must not be null.
        if (manifest == null || userPrompt == null) {
            return List.of();
        }
        Set<String> words = words(userPrompt);
        Map<String, Long> scores = new HashMap<>();
        manifest.servers().forEach((name, capability) -> {
            if (activeServers.contains(name)) {
                return;
            }
            Set<String> serverWords = words(name + " " + String.join(" ", capability.toolNames()) + " "
                    + String.join(" ", capability.toolDescriptions()));
            long score = words.stream().filter(serverWords::contains).count();
            if (score > 0) {
                scores.put(name, score);
            }
        });
        // Higher scores come first and ties go by name, so scores a=2, b=3, c=2 give [b, a, c].
        return scores.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                .map(Map.Entry::getKey).toList();
    }

    private static Set<String> words(String text) {
        // A leading separator yields an empty first token, which the length filter drops.
        return Set.copyOf(Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^a-z0-9]+"))
                .filter(word -> word.length() >= 4).toList());
    }
}
