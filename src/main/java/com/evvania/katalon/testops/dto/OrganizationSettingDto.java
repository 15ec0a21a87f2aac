package com.evvania.katalon.testops.dto;

import com.evvania.katalon.session.core.model.OrganizationSetting;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An organization's settings as the test-management server sends them.
 */
public class OrganizationSettingDto {

    /**
     * Boxed, so a response without the flag leaves it null rather than false.
     */
    @JsonProperty
    private Boolean ksOnboardingEnabled;

    public OrganizationSetting toDomainModel() {
        OrganizationSetting setting = new OrganizationSetting();
        setting.setKsOnboardingEnabled(ksOnboardingEnabled);
        return setting;
    }
}
