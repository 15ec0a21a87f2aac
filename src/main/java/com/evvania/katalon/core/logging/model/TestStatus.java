package com.evvania.katalon.core.logging.model;

public class TestStatus {

    public enum TestStatusValue {
        PASSED, FAILED, ERROR, INCOMPLETE;

        /**
         * FAILED and ERROR: the test did not pass, and its message says why.
         */
        public boolean isError() {
            return this == FAILED || this == ERROR;
        }
    }

    private final TestStatusValue statusValue;

    public TestStatus(TestStatusValue statusValue) {
        this.statusValue = statusValue;
    }

    public TestStatusValue getStatusValue() {
        return statusValue;
    }
}
