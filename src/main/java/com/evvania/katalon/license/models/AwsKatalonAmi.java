package com.evvania.katalon.license.models;

import java.util.Collection;

/**
 * The product's machine images on AWS, and the licences that come with them (studio and engine).
 */
public class AwsKatalonAmi {

    private Collection<String> amiIds;

    private String kseLicense;

    private String kreLicense;

    public Collection<String> getAmiIds() {
        return amiIds;
    }

    public String getKseLicense() {
        return kseLicense;
    }

    public String getKreLicense() {
        return kreLicense;
    }
}
