package com.evvania.katalon.session.core.model;

import com.evvania.katalon.common.About;

/**
 * The installed product.
 */
public class Product {

    private Product() {
    }

    /**
     * The edition named in the product's about file.
     */
    public static String getEdition() {
        return About.edition();
    }
}
