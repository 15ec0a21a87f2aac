package com.evvania.katalon.ai.core.model.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Servers selected for a task whose tools do not fit the tool budget together, packed into phases that do:
 * the agent works with one phase's servers at a time and carries each phase's summary into the next.
 */
public class MultiPhaseExecutionPlan {

    private final List<List<String>> phases;

    private final List<String> summaries = new ArrayList<>();

    private int currentPhaseIndex;

    private MultiPhaseExecutionPlan(List<List<String>> phases) {
        this.phases = phases;
    }

    /**
     * Packs the servers, in order, into phases of at most the budget's tools each (default servers are always
     * loaded and left out; a server larger than the budget alone is dropped). Null when one phase holds them
     * all.
     */
    public static MultiPhaseExecutionPlan createIfNeeded(List<String> servers, List<Integer> toolCounts,
            int availableBudget, Set<String> defaultServers) {
        List<List<String>> phases = new ArrayList<>();
        List<String> phase = new ArrayList<>();
        int phaseTools = 0;
        for (int i = 0; i < servers.size(); i++) {
            int tools = toolCounts.get(i);
            if (defaultServers.contains(servers.get(i)) || tools > availableBudget) {
                continue;
            }
            if (phaseTools + tools > availableBudget) {
                phases.add(phase);
                phase = new ArrayList<>();
                phaseTools = 0;
            }
            phase.add(servers.get(i));
            phaseTools += tools;
        }
        if (!phase.isEmpty()) {
            phases.add(phase);
        }
        return phases.size() > 1 ? new MultiPhaseExecutionPlan(phases) : null;
    }

    public boolean hasRemainingPhases() {
        return currentPhaseIndex < phases.size() - 1;
    }

    public int getTotalPhases() {
        return phases.size();
    }

    public int getTotalServerCount() {
        return phases.stream().mapToInt(List::size).sum();
    }

    public int getCurrentPhaseIndex() {
        return currentPhaseIndex;
    }

    public List<String> getCurrentPhaseServers() {
        return List.copyOf(phases.get(currentPhaseIndex));
    }

    /**
     * Keeps the finished phase's summary and moves to the next phase; false when there is none.
     */
    public boolean advanceToNextPhase(String summary) {
        if (!hasRemainingPhases()) {
            return false;
        }
        summaries.add(summary);
        currentPhaseIndex++;
        return true;
    }

    /**
     * What the model is told when a phase starts: the earlier phases' summaries and the servers it has now.
     */
    public String buildPhaseTransitionPrompt() {
        StringBuilder prompt = new StringBuilder();
        for (int i = 0; i < summaries.size(); i++) {
            prompt.append("Phase ").append(i + 1).append(" of ").append(phases.size()).append(" (servers ")
                    .append(String.join(", ", phases.get(i))).append(") is done. Its summary: ")
                    .append(summaries.get(i)).append('\n');
        }
        return prompt.append("Now continue the task in phase ").append(currentPhaseIndex + 1).append(" with the tools of ")
                .append(String.join(", ", phases.get(currentPhaseIndex))).append('.').toString();
    }
}
