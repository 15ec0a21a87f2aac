package com.evvania.katalon.testops.core.services;

import com.evvania.katalon.testops.core.model.AnalyticsSetting;
import com.evvania.katalon.testops.core.model.exception.TestOpsException;

/**
 * Where the open project keeps its test-management setting.
 */
public interface ITestOpsPreferences {

    AnalyticsSetting getSetting() throws TestOpsException;

    void saveSetting(AnalyticsSetting setting) throws TestOpsException;
}
