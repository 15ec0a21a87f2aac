/*
 * Holds the fields of one mobile device. With only getters and no constructor, its fields can be
 * filled only by reflection.
 */
package com.evvania.katalon.integration.testcloud.entity;

import java.util.List;

/**
 * One device of a cloud mobile device model.
 */
public class TestCloudMobileCapability {

    private String id;

    /**
     * A second identifier kept apart from id; the error messages pair -testcloudMobileDeviceId
     * with -testcloudMobileId.
     */
    private String deviceId;

    private List<String> manufacturer;

    private String os;

    private String deviceName;

    private String version;

    public String getId() {
        return id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List<String> getManufacturer() {
        return manufacturer;
    }

    public String getOs() {
        return os;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getVersion() {
        return version;
    }
}
