/*
 * Loads a licence's features with initFeatures, then answers flag checks and quota limits until
 * clear empties them.
 */
package com.evvania.katalon.session.core.services;

import com.evvania.katalon.session.core.model.License;
import com.evvania.katalon.session.core.model.ProductFeature;

/**
 * What the active licence allows.
 */
public interface IFeatureManager {

    void initFeatures(License license);

    boolean canUse(ProductFeature feature);

    boolean isLimitReached(ProductFeature feature, int currentUsage);

    boolean isQuotaUnlimited(ProductFeature feature);

    void clear();
}
