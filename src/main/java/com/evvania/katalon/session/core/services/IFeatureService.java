package com.evvania.katalon.session.core.services;

import com.evvania.katalon.session.core.model.ProductFeature;

import java.util.Map;

/**
 * Holds the feature values of the active licence: Boolean flags and int quotas.
 */
public interface IFeatureService {

    void setFeatures(Map<ProductFeature, Object> features);

    boolean getBoolean(ProductFeature feature);

    int getInt(ProductFeature feature);

    void enable(ProductFeature feature, Object value);

    void clear();
}
