package com.evvania.katalon.application;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Answers {@code FrameworkUtil.getBundle} for the program's classes, which run on the class path of the
 * in-process framework: each one belongs to the system bundle.
 */
public class ApplicationBundleHelper implements FrameworkUtilHelper {

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        return Optional.ofNullable(ApplicationBootstrap.getBundle());
    }
}
