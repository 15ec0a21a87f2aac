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

    public void setAmiIds(Collection<String> amiIds) {
        this.amiIds = amiIds;
    }

    public String getKseLicense() {
        return kseLicense;
    }

    public void setKseLicense(String kseLicense) {
        this.kseLicense = kseLicense;
    }

    public String getKreLicense() {
        return kreLicense;
    }

    public void setKreLicense(String kreLicense) {
        this.kreLicense = kreLicense;
    }
}
