/*
 * Turns a license into a table of product feature flags and quotas held by the injected feature
 * service, and answers whether a feature may be used or a quota is spent. initFeatures empties the
 * service, loads a base map chosen by license type, then switches on each feature key the license
 * lists. The query methods only read that table back. The base maps mix Boolean flags with Integer
 * quotas, where FeatureConstants.UNLIMITED_QUOTA marks no limit. A lazily built static instance
 * gives callers outside dependency injection a manager whose service has been injected.
 */
package com.evvania.katalon.session.services;

import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.session.constants.FeatureConstants;
import com.evvania.katalon.session.core.model.Feature;
import com.evvania.katalon.session.core.model.License;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.session.core.model.ProductFeature;
import com.evvania.katalon.session.core.services.IFeatureController;
import com.evvania.katalon.session.core.services.IFeatureManager;
import com.evvania.katalon.session.core.services.IFeatureService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

@Creatable
@Singleton
public class FeatureManager implements IFeatureManager, IFeatureController {
    /**
     * Supplied by the Eclipse context when the object is made through injection; canUse,
     * isLimitReached and isQuotaUnlimited all treat a null service as having no features.
     */
    @Inject
    private IFeatureService featureService;
    
    private static IFeatureManager instance;
    
    /**
     * The first call builds the object through ContextInjectionFactory from this bundle's OSGi
     * service context, so featureService is filled in; later calls return the cached object.
     */
    public static IFeatureManager getInstance() {
        if (Objects.isNull(instance)) {
            BundleContext bundleContext = FrameworkUtil.getBundle(FeatureManager.class).getBundleContext(); 
            IEclipseContext context = EclipseContextFactory.getServiceContext(bundleContext);
            instance = ContextInjectionFactory.make(FeatureManager.class, context);
        }
        return instance;
    }

    @Override
    public void initFeatures(License license) {
        // A null license returns before clear, so the current feature table is left untouched.
        if (license == null) {
            return;
        }
        
        // Clearing first stops flags from an earlier license from surviving into the new one.
        clear();
        
        LicenseType licenseType = license.getLicenseType();
        switch (licenseType) {
        case ENTERPRISE:
            featureService.setFeatures(generateEnterpriseFeatures());
            break;
        case FREE:
            featureService.setFeatures(generateFreeFeatures());            
            break;
        case TRIAL:
            featureService.setFeatures(generateTrialFeatures());
            break;            
        case EDUCATION:
            featureService.setFeatures(generateEducationFeatures());
            break;
        default:
            throw new IllegalArgumentException("Unsupported License Type: " + licenseType);
        }
        
        // License features are only added on top of the base map: here a license can switch a flag
        // on but never lower a quota.
        if (license.getFeatures() == null) {
            return;
        }
        
        for (Feature feature : license.getFeatures()) {
            String featureKey = feature.getKey();
            try {
                // Keys are matched to enum constant names after upper-casing, so "self_healing"
                // enables SELF_HEALING; a key with no matching constant makes valueOf throw
                // IllegalArgumentException, which is logged and skipped.
                ProductFeature productFeature = ProductFeature.valueOf(featureKey.toUpperCase());
                enable(productFeature);
            } catch (IllegalArgumentException e) {
                LogUtil.logInfo(String.format("WARNING: Ignored unrecognized feature key (%s) in the license payload", featureKey));
            }            
        }
    }
    
    @Override
    public boolean canUse(ProductFeature feature) {
        if (featureService != null) {
            return featureService.getBoolean(feature);
        }
        return false;
    }
    
    @Override
    public boolean isLimitReached(ProductFeature feature, int currentUsage) {
        if (featureService != null) {
            int quota = featureService.getInt(feature);
            // With a quota of 40, usage 39 gives false and usage 40 gives true; an unlimited quota
            // never counts as reached, while a missing service always reports the limit as
            // reached.
            if (quota != FeatureConstants.UNLIMITED_QUOTA && currentUsage >= quota) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    @Override
    public boolean isQuotaUnlimited(ProductFeature feature) {
        if (featureService != null) {
            int quota = featureService.getInt(feature);
            if (quota == FeatureConstants.UNLIMITED_QUOTA) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Writes TRUE only when the flag does not already read as true, so an existing true entry is
     * not rewritten.
     */
    public void enable(ProductFeature feature) {
        if (!featureService.getBoolean(feature)) {
            featureService.enable(feature, Boolean.TRUE);
        }
    }

    @Override
    public void clear() {
        if (featureService != null) {
            featureService.clear();
        }
    }

    private Map<ProductFeature, Object> generateEnterpriseFeatures() {
        Map<ProductFeature, Object> features = new HashMap<>();
        // Every enum constant starts as TRUE; then the two quota entries are replaced with the
        // unlimited marker and OFFLINE is turned off.
        for (ProductFeature feature : ProductFeature.values()) {
            features.put(feature, Boolean.TRUE); 
        }
        features.put(ProductFeature.TEST_SUITE_CREATIONS_LIMIT, FeatureConstants.UNLIMITED_QUOTA);
        features.put(ProductFeature.PRIVATE_PLUGIN, FeatureConstants.UNLIMITED_QUOTA);
        features.put(ProductFeature.OFFLINE, Boolean.FALSE);
        return features;
    }

    private Map<ProductFeature, Object> generateTrialFeatures() {
        // Each call builds a fresh enterprise map, so changing it here affects no other map; the
        // only difference is the test suite creation quota of 40.
        Map<ProductFeature, Object> features = generateEnterpriseFeatures();
        features.put(ProductFeature.TEST_SUITE_CREATIONS_LIMIT, 40);
        return features;
    }
    
    private Map<ProductFeature, Object> generateFreeFeatures() {
        // Only the listed features get entries; every other feature is absent from the map rather
        // than set to FALSE.
        Map<ProductFeature, Object> features = new HashMap<>();
        features.put(ProductFeature.SOURCE_CODE_FOR_DEBUGGING, Boolean.TRUE);
        features.put(ProductFeature.DECOMPILE_CLASS_FILE, Boolean.TRUE);
        features.put(ProductFeature.IMPORT_SELENIUM_IDE_V3, Boolean.TRUE);
        features.put(ProductFeature.GUI, Boolean.TRUE);
        features.put(ProductFeature.PRIVATE_PLUGIN, 1);
        features.put(ProductFeature.TEST_SUITE_CREATIONS_LIMIT, 40);
        return features;
    }
    
    private Map<ProductFeature, Object> generateEducationFeatures() {
        // More flags than the free map, the same single private plugin, and no limit on test suite
        // creations.
        Map<ProductFeature, Object> features = new HashMap<>();
        features.put(ProductFeature.SOURCE_CODE_FOR_DEBUGGING, Boolean.TRUE);
        features.put(ProductFeature.DECOMPILE_CLASS_FILE, Boolean.TRUE);
        features.put(ProductFeature.IMPORT_SELENIUM_IDE_V3, Boolean.TRUE);
        features.put(ProductFeature.STUDIOASSIST_EXECUTE_PROMPT, Boolean.TRUE);
        features.put(ProductFeature.TEST_OBJECT_REFACTORING, Boolean.TRUE);
        features.put(ProductFeature.SELF_HEALING, Boolean.TRUE);
        features.put(ProductFeature.SMART_LOCATOR, Boolean.TRUE);
        features.put(ProductFeature.IMAGE_LOCATOR, Boolean.TRUE);
        features.put(ProductFeature.GUI, Boolean.TRUE);
        features.put(ProductFeature.ONLINE_PAID_PLUGINS, Boolean.TRUE);
        features.put(ProductFeature.GIT_SSH, Boolean.TRUE);
        features.put(ProductFeature.PRIVATE_PLUGIN, 1);
        features.put(ProductFeature.TEST_SUITE_CREATIONS_LIMIT, FeatureConstants.UNLIMITED_QUOTA);
        return features;
    }
}
