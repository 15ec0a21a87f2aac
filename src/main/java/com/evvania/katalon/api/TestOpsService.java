/*
 * Admin service whose constructor installs a TestOpsProvider as its provider.
 */
package com.evvania.katalon.api;

import com.evvania.katalon.api.provider.TestOpsProvider;

public class TestOpsService extends AdminService {

    public TestOpsService() {
        this.provider = new TestOpsProvider();
    }
}
