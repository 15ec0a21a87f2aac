/*
 * Keeps one lazily created instance that owns one each of the authentication, admin, TestOps and
 * GenAI services, and hands them out typed only as BaseService. The fetch method reads the admin
 * configuration and points the TestOps and GenAI providers at the server URLs it returns, so calls
 * on those two services depend on fetch having run first. The cleanup method calls cleanup on all
 * four services.
 */
package com.evvania.katalon.api;

import com.evvania.katalon.api.model.admin.Configuration;

public class ApiServiceManager {
    private static ApiServiceManager _instance;

    private AuthenticationService authenticationService;
    private AdminService adminService;
    private TestOpsService testOpsService;
    private GenAiService genAiService;

    private ApiServiceManager() {
        this.authenticationService = new AuthenticationService();
        this.adminService = new AdminService();
        this.testOpsService = new TestOpsService();
        this.genAiService = new GenAiService();
    }

    public static ApiServiceManager getInstance() {
        if (_instance == null) {
            _instance = new ApiServiceManager();
        }
        return _instance;
    }

    public BaseService getAuthenticationService() {
        return this.authenticationService;
    }
    public BaseService getAdminService() {
        return this.adminService;
    }
    public BaseService getTestOpsService() {
    	return this.testOpsService;
    }

	public BaseService getGenAiService() {
		return this.genAiService;
	}

    /**
     * The admin service is asked first because its configuration supplies both base URLs; if that
     * call throws, neither provider URL is changed.
     */
    public void fetch() throws Exception{
        Configuration config = this.adminService.getConfiguration();
        this.testOpsService.getProvider().setBaseUrl(config.getIoServerUrl());
        this.genAiService.getProvider().setBaseUrl(config.getE2eServerUrl());
    }

    public void cleanup() {
        this.authenticationService.cleanup();
        this.adminService.cleanup();
        this.testOpsService.cleanup();
        this.genAiService.cleanup();
    }
}
