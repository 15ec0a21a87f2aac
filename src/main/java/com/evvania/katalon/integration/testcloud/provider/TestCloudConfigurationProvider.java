/*
 * Keeps a login JWT and the configuration list fetched with it. The constructor logs in and then
 * fetches configurations, so building an instance makes two requests and throws if either fails.
 * getInstance caches one instance built from the current project's credentials. getToken logs in
 * again and refetches configurations when the token's payload names another user or has expired.
 * Credentials come from the on-premise override in the analytics settings, otherwise from the API
 * key in console mode, otherwise from the application context.
 */
package com.evvania.katalon.integration.testcloud.provider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evvania.katalon.application.utils.ApplicationContext;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.core.model.RunningMode;
import com.evvania.katalon.core.util.ApplicationRunningMode;
import com.evvania.katalon.composer.testops.service.AnalyticsSettingStore;
import com.evvania.katalon.integration.testcloud.exception.TestCloudAPIException;
import com.evvania.katalon.integration.testcloud.model.APITestCloudAuthenticationInfo;
import com.evvania.katalon.integration.testcloud.model.APITestCloudConfiguration;
import com.evvania.katalon.integration.testcloud.model.UserInfo;
import com.evvania.katalon.integration.testcloud.util.TestCloudModelParser;

import java.util.Base64;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class TestCloudConfigurationProvider {
    /**
     * Static and shared by all instances, and used as the password only in console mode when no
     * override is set.
     */
    private static String apiKey;

    private String token;

    private APITestCloudConfiguration[] testCloudConfigurations;

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static TestCloudConfigurationProvider instance;

    private static ApplicationContext applicationContext = ApplicationContext.getInstance();

    public TestCloudConfigurationProvider(String username, String pw) throws TestCloudAPIException {
        fetchToken(username, pw);
        fetchConfigurations(token);
    }

    public static TestCloudConfigurationProvider getInstance() throws TestCloudAPIException {
        if (instance == null) {
            // Reading credentials needs an open current project, because the analytics store is
            // built from its folder.
            instance = new TestCloudConfigurationProvider(getUserEmail(), getUserPassword());
        }
        return instance;
    }

    public String getToken() throws TestCloudAPIException {
        // A blank token triggers a login first, so the payload parse below has a JWT to work on.
        if (StringUtils.isBlank(token)) {
            fetchToken(getUserEmail(), getUserPassword());
        }
        UserInfo userInfo = parseTokenInfo(token);
        boolean validUsername = userInfo.getUsername().equals(getUserEmail());
        // The expiry must be strictly after the current time.
        boolean validTokenExpirationDate = userInfo.getTokenExpirationDate().after(new Date());
        // For example, after the user switches accounts, the username mismatch forces a new login
        // and a configuration refresh, so the cached list matches the token.
        if (!validUsername || !validTokenExpirationDate) {
            fetchToken(getUserEmail(), getUserPassword());
            fetchConfigurations(token);
        }
        return token;
    }

    /**
     * Logs in with the given credentials and returns the JWT without touching any instance state.
     */
    public static String getToken(String username, String password) throws TestCloudAPIException {
        APITestCloudAuthenticationInfo testCloudAuthenticationInfo = TestCloudIntegrationRequest.requestToken(username, password);
        return testCloudAuthenticationInfo.getData().getJwt();
    }

    private UserInfo parseTokenInfo(String token) {
        // A JWT has dot-separated base64url segments and chunk[1] is its JSON payload, so a token
        // without a dot throws ArrayIndexOutOfBoundsException.
        String[] chunk = token.split("\\.");
        Base64.Decoder decoder = Base64.getUrlDecoder();
        String payload = new String(decoder.decode(chunk[1]));
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(payload, UserInfo.class);
    }

    public void setToken(String token) {
        this.token = token;
    }

    public APITestCloudConfiguration[] getTestCloudConfigurations() throws TestCloudAPIException {
        // A null or empty array triggers a fetch through getToken, which may itself log in again
        // first.
        if (testCloudConfigurations == null || testCloudConfigurations.length <= 0) {
            fetchConfigurations(getToken());
        }
        return testCloudConfigurations;
    }

    public void setTestCloudConfigurations(APITestCloudConfiguration[] testCloudConfigurations) {
        this.testCloudConfigurations = testCloudConfigurations;
    }

    public int getOSTimeout(String os) throws TestCloudAPIException {
        // Reads the cached array as it is, without fetching.
        return TestCloudModelParser.getOSTimeout(testCloudConfigurations, os);
    }

    public String getGATrialMessage() {
        return TestCloudModelParser.getGATrialMessageNote(testCloudConfigurations);
    }

    private String fetchToken(String username, String pw) throws TestCloudAPIException {
        APITestCloudAuthenticationInfo testCloudAuthenticationInfo = TestCloudIntegrationRequest.requestToken(username,
                pw);
        // The field is set before returning because the constructor and getToken pass it straight
        // to fetchConfigurations.
        token = testCloudAuthenticationInfo.getData().getJwt();
        return token;
    }

    private APITestCloudConfiguration[] fetchConfigurations(String token) throws TestCloudAPIException {
        testCloudConfigurations = TestCloudIntegrationRequest.getConfigurations(token);
        return testCloudConfigurations;
    }

    private static String getUserEmail() {
        AnalyticsSettingStore store = new AnalyticsSettingStore(
                ProjectController.getInstance().getCurrentProject().getFolderLocation());
        // When the override is on, the on-premise email and password are used in place of the
        // signed-in account.
        if (store.isOverrideAuthentication()) {
            return store.getEmailOnPremise();
        }
        return applicationContext.getUsername();
    }

    private static String getUserPassword() {
        AnalyticsSettingStore store = new AnalyticsSettingStore(
                ProjectController.getInstance().getCurrentProject().getFolderLocation());
        if (store.isOverrideAuthentication()) {
            return store.getPasswordOnPremise();
        }

        // Use the api key if running in Console mode
        if (ApplicationRunningMode.get() == RunningMode.CONSOLE) {
            return apiKey;
        }

        return applicationContext.getPassword();
    }

    /**
     * Read on each login in console mode, so a key set after getInstance applies to later logins.
     */
    public static void setApiKey(String apiKey) {
        TestCloudConfigurationProvider.apiKey = apiKey;
    }
}
