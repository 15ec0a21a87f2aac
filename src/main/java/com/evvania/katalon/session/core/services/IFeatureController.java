package com.evvania.katalon.session.core.services;

import com.evvania.katalon.session.core.model.ProductFeature;

/**
 * Whether the active licence lets the studio's screens use a feature.
 */
public interface IFeatureController {

    boolean canUse(ProductFeature feature);
}
