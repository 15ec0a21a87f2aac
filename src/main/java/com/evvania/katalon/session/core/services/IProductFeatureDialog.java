package com.evvania.katalon.session.core.services;

import com.evvania.katalon.session.core.model.ProductFeature;

/**
 * Tells the user that the licence does not include a feature.
 */
public interface IProductFeatureDialog {

    void showNotAvailableFeature(ProductFeature feature);
}
