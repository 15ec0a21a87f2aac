package com.evvania.katalon.core.setting;

/**
 * The report settings of one project. The writers take no setting yet, so every project has the same ones.
 */
public class ReportBundleSettingStore {

    private ReportBundleSettingStore() {
    }

    public static ReportBundleSettingStore getStore(String projectDir) {
        return new ReportBundleSettingStore();
    }

    public ReportSettings getSettings() {
        return new ReportSettings();
    }
}
