package com.evvania.katalon.integration.azure.model;

import com.evvania.katalon.core.logging.model.TestCaseLogRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The test points a run's test cases map to, in the order they were mapped.
 */
public class TestPointMappers {

    private final List<TestPointMapper> mappers = new ArrayList<>();

    public boolean isEmpty() {
        return mappers.isEmpty();
    }

    public void add(AzureTestPoint testPoint, TestCaseLogRecord testCaseLogRecord) {
        mappers.add(new TestPointMapper(testPoint, testCaseLogRecord));
    }

    public void addAll(TestPointMappers other) {
        mappers.addAll(other.mappers);
    }

    /**
     * The mappers of each test plan, by the plan's id.
     */
    public Map<Integer, TestPointMappers> splitAndGroupByTestPlanId() {
        Map<Integer, TestPointMappers> byTestPlan = new LinkedHashMap<>();
        for (TestPointMapper mapper : mappers) {
            byTestPlan.computeIfAbsent(mapper.getTestPoint().getTestPlan().getId(), id -> new TestPointMappers())
                    .mappers.add(mapper);
        }
        return byTestPlan;
    }

    /**
     * Each test point once.
     */
    public int[] getTestPointIds() {
        return mappers.stream().mapToInt(mapper -> mapper.getTestPoint().getId()).distinct().toArray();
    }

    public TestPointMappers copy() {
        TestPointMappers copy = new TestPointMappers();
        copy.mappers.addAll(mappers);
        return copy;
    }

    /**
     * The first mapper of the test point; null when it has none.
     */
    public TestPointMapper getMapper(int testPointId) {
        return mappers.stream().filter(mapper -> mapper.getTestPoint().getId() == testPointId).findFirst()
                .orElse(null);
    }

    public void remove(TestPointMapper mapper) {
        mappers.remove(mapper);
    }

    public Iterable<TestPointMapper> get() {
        return mappers;
    }
}
