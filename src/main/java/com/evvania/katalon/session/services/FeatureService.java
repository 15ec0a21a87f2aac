package com.evvania.katalon.session.services;

import com.evvania.katalon.session.constants.FeatureConstants;
import com.evvania.katalon.session.core.model.ProductFeature;
import com.evvania.katalon.session.core.services.IFeatureService;

import jakarta.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The feature values of the active licence. A flag set on a quota feature means no limit; a quota read as a flag
 * is on when it is not zero.
 */
@Creatable
@Singleton
public class FeatureService implements IFeatureService {

    private final Map<ProductFeature, Object> features = new ConcurrentHashMap<>();

    @Override
    public void setFeatures(Map<ProductFeature, Object> features) {
        this.features.clear();
        this.features.putAll(features);
    }

    @Override
    public boolean getBoolean(ProductFeature feature) {
        Object value = features.get(feature);
        if (value instanceof Number number) {
            return number.intValue() != 0;
        }
        return Boolean.TRUE.equals(value);
    }

    @Override
    public int getInt(ProductFeature feature) {
        Object value = features.get(feature);
        if (value instanceof Number number) {
            return number.intValue();
        }
        return Boolean.TRUE.equals(value) ? FeatureConstants.UNLIMITED_QUOTA : 0;
    }

    @Override
    public void enable(ProductFeature feature, Object value) {
        features.put(feature, value);
    }

    @Override
    public void clear() {
        features.clear();
    }
}
