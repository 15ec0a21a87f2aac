/*
 * Shows an information box on the default display's active shell, naming the product feature the
 * licence lacks in readable words.
 */
package com.evvania.katalon.composer.components.dialogs;

import com.evvania.katalon.session.core.model.ProductFeature;
import com.evvania.katalon.session.core.services.IProductFeatureDialog;

import java.text.MessageFormat;
import java.util.Locale;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * The message box that tells the user a feature is not part of the licence, over the active window.
 */
@Creatable
public class ProductFeatureDialog implements IProductFeatureDialog {

    public static final String TITLE = "Feature not available";

    private static final String MESSAGE = "Your licence does not include the feature \"{0}\". Upgrade your licence to use it.";

    @Override
    public void showNotAvailableFeature(ProductFeature feature) {
        // Example: a constant TEST_GENERATION becomes "test generation", which MessageFormat puts
        // in place of {0}; Locale.ROOT keeps the lower-casing independent of the user's locale.
        String name = feature.name().replace('_', ' ').toLowerCase(Locale.ROOT);
        MessageDialog.openInformation(Display.getDefault().getActiveShell(), TITLE, MessageFormat.format(MESSAGE, name));
    }
}
