/*
 * Checks what the feature manager allows after each call to initFeatures, for the FREE, EDUCATION,
 * TRIAL and ENTERPRISE licence types. The checks cover feature access, creation limits and
 * unlimited quotas. Each initFeatures call replaces the previous licence's features on the shared
 * manager. The finally block clears them, so the manager ends with no features for later tests.
 */
package com.evvania.katalon.session.services;

import static org.junit.jupiter.api.Assertions.*;

import com.evvania.katalon.session.core.model.Feature;
import com.evvania.katalon.session.core.model.License;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.session.core.model.ProductFeature;
import com.evvania.katalon.session.core.services.IFeatureManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * What each licence type allows, once a licence has passed its checks.
 */
class FeatureGatingTest {

    /**
     * The features are built by Jackson from a {"key": ...} map, the same shape they have in a
     * licence's claims, so unknown keys go through the same conversion.
     */
    private static License license(LicenseType type, String... keys) {
        License license = new License();
        license.setLicenseType(type);
        // as the licence's "features" claim gives them
        license.setFeatures(List.of(keys).stream()
                .map(key -> new ObjectMapper().convertValue(Map.of("key", key), Feature.class)).toList());
        return license;
    }

    @Test
    void featuresFollowTheLicenceType() throws Exception {
        IFeatureManager features = PlatformFixture.get(IFeatureManager.class);
        try {
            // An unknown feature key is accepted without error. GUI is allowed even though the
            // licence doesn't list it, while SELF_HEALING is not.
            features.initFeatures(license(LicenseType.FREE, "cli", "no_such_feature"));
            assertTrue(features.canUse(ProductFeature.GUI));
            assertTrue(features.canUse(ProductFeature.CLI));
            assertFalse(features.canUse(ProductFeature.SELF_HEALING));
            // For FREE the suite creation limit is 40: a count of 39 hasn't reached it and a count
            // of 40 has.
            assertFalse(features.isLimitReached(ProductFeature.TEST_SUITE_CREATIONS_LIMIT, 39));
            assertTrue(features.isLimitReached(ProductFeature.TEST_SUITE_CREATIONS_LIMIT, 40));

            features.initFeatures(license(LicenseType.EDUCATION));
            assertTrue(features.canUse(ProductFeature.SELF_HEALING));
            // CLI is refused here although the previous FREE licence listed it, which shows
            // initFeatures replaces the earlier features.
            assertFalse(features.canUse(ProductFeature.CLI));
            assertTrue(features.isQuotaUnlimited(ProductFeature.TEST_SUITE_CREATIONS_LIMIT));
            // On EDUCATION a count of 1 already reaches the private plugin limit.
            assertTrue(features.isLimitReached(ProductFeature.PRIVATE_PLUGIN, 1));

            features.initFeatures(license(LicenseType.TRIAL));
            assertTrue(features.isQuotaUnlimited(ProductFeature.PRIVATE_PLUGIN));
            assertFalse(features.canUse(ProductFeature.OFFLINE));
            // TRIAL has unlimited private plugins but shares FREE's limit of 40 suite creations.
            assertTrue(features.isLimitReached(ProductFeature.TEST_SUITE_CREATIONS_LIMIT, 40));

            features.initFeatures(license(LicenseType.ENTERPRISE));
            assertFalse(features.isLimitReached(ProductFeature.TEST_SUITE_CREATIONS_LIMIT, 100_000));
        } finally {
            // Clearing in finally keeps these features from leaking into other tests, since the
            // manager comes from the shared fixture. The check after it confirms GUI is then
            // refused.
            features.clear();
        }
        assertFalse(features.canUse(ProductFeature.GUI));
    }
}
