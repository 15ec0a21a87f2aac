package com.evvania.katalon.api.provider;

import org.apache.commons.lang3.StringUtils;

/**
 * The test-management server answers the admin paths too; its base URL is the one the user's configuration names
 * once fetched, the admin server's until then.
 */
public class TestOpsProvider extends AdminProvider {

    @Override
    public String getBaseUrl() {
        return StringUtils.isNotBlank(baseUrl) ? baseUrl : super.getBaseUrl();
    }
}
