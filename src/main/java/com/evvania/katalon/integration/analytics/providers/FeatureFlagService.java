/*
 * Decides whether the onboarding feature flag is on for the organization in the analytics
 * settings, and caches the server's answer per organization. checkKsOnboardingEnabled returns
 * false when integration is off or no organization is set. Otherwise it asks shouldCheckFlag
 * whether the cache is stale, refetches through the TestOpsController if so, and then returns true
 * or throws. The cache lives in fields of the instance that getInstance shares.
 */
package com.evvania.katalon.integration.analytics.providers;

import com.evvania.katalon.composer.testops.service.AnalyticsSettingStore;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.session.core.model.OrganizationSetting;
import com.evvania.katalon.testops.core.model.exception.AnalyticsApiException;
import com.evvania.katalon.testops.core.model.exception.TestOpsException;
import com.evvania.katalon.testops.core.services.ITestOpsController;
import com.evvania.katalon.testops.services.TestOpsController;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureFlagService {
    private Logger logger = LoggerFactory.getLogger(FeatureFlagService.class);

    private static FeatureFlagService instance;

    /**
     * Set together with lastCheckedOrgId on each fetch attempt, and read only while a cached flag
     * exists.
     */
    private Long lastFlagCheckTime;

    /**
     * Null means there is no usable cached answer, which forces a refetch and, failing that, the
     * exception.
     */
    private Boolean isKsOnboardingEnabled;

    private Long lastCheckedOrgId;

    private ITestOpsController testOpsController = TestOpsController.getInstance();

    private static final long CHECKING_TIMEOUT = 15 * 60 * 1000L; // 15 mins

    public boolean checkKsOnboardingEnabled() throws AnalyticsApiException {
        AnalyticsSettingStore settingStore = AnalyticsSettingStore.getStore();
        if (Objects.isNull(settingStore) || !settingStore.isIntegrationEnabled()) {
            return false;
        }
        Organization organization = settingStore.getOrganization();
        if (Objects.isNull(organization)) {
            return false;
        }
        Long organizationId = organization.getId();
        boolean shouldCheckFlag = shouldCheckFlag(organizationId);
        if (shouldCheckFlag) {
            try {
                OrganizationSetting organizationSetting = testOpsController.getOrganizationSetting();
                isKsOnboardingEnabled = organizationSetting.isKsOnboardingEnabled();
            } catch (TestOpsException ex) {
                logger.error(ex.getMessage());
                // When the fetch fails for a different organization, the previous organization's
                // answer is dropped so it is never returned for this one.
                if (!Objects.equals(organizationId, lastCheckedOrgId)) {
                    isKsOnboardingEnabled = null;
                }
            }
            // Set even when the fetch fails, so a value cached for the same organization is reused for
            // another 15 minutes instead of retrying. With no cached value, the next call still refetches.
            lastFlagCheckTime = System.currentTimeMillis();
            lastCheckedOrgId = organizationId;
        }
        // A false or missing flag throws instead of returning false, so callers must catch it.
        if (isKsOnboardingEnabled != null && isKsOnboardingEnabled) {
            return true;
        } else {
            throw new AnalyticsApiException("Disable KsOnboardingEnabled flag");
        }
    }

    /**
     * Example: a flag cached for organization 7 at time t is reused for 7 until t plus 900000 ms.
     * Organization 8, or a null flag, refetches at once.
     */
    private boolean shouldCheckFlag(Long organizationId) {
        if (isKsOnboardingEnabled != null
                && (System.currentTimeMillis() - lastFlagCheckTime) <= CHECKING_TIMEOUT
                && lastCheckedOrgId.equals(organizationId)) {
            return false;
        }
        return true;
    }

    /**
     * Created on the first call; later calls return the same object.
     */
    public static FeatureFlagService getInstance() {
        if (instance == null) {
            instance = new FeatureFlagService();
        }
        return instance;
    }
}
