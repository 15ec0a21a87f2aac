package com.evvania.katalon.testops.core.services;

import com.evvania.katalon.session.core.model.OrganizationSetting;
import com.evvania.katalon.testops.core.model.exception.TestOpsException;

/**
 * The test-management server, for the organization the open project is integrated with.
 */
public interface ITestOpsController {

    OrganizationSetting getOrganizationSetting() throws TestOpsException;
}
