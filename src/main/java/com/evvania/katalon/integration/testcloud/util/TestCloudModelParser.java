/*
 * Converts decoded cloud API models into the entity objects used elsewhere and reads named
 * settings out of the configuration list. The single-item parsers copy fields one by one. The
 * array parsers group entries by OS name, ignoring case, in the order each OS first appears. The
 * lookup methods scan configurations by name and fall back to defaults when nothing matches.
 */
package com.evvania.katalon.integration.testcloud.util;

import com.evvania.katalon.integration.testcloud.entity.TestCloudDesktopBrowser;
import com.evvania.katalon.integration.testcloud.entity.TestCloudMobileCapability;
import com.evvania.katalon.integration.testcloud.entity.TestCloudMobileDevice;
import com.evvania.katalon.integration.testcloud.entity.TestCloudMobileOS;
import com.evvania.katalon.integration.testcloud.entity.TestCloudOS;
import com.evvania.katalon.integration.testcloud.exception.TestCloudAPIException;
import com.evvania.katalon.integration.testcloud.model.APITestCloudConfiguration;
import com.evvania.katalon.integration.testcloud.model.APITestCloudEnvironment;
import com.evvania.katalon.integration.testcloud.model.APITestCloudMobileDevice;
import com.evvania.katalon.testcloud.core.model.TestCloudPlatformName;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class TestCloudModelParser {
    /**
     * Returned by getOSTimeout when the configurations are null or empty or have no entry for the
     * OS.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_IN_MINUTE = 2;

    public static TestCloudDesktopBrowser parseAPITestCloudEnvironmentToTestCloudBrowser(APITestCloudEnvironment environment) {
        TestCloudDesktopBrowser result = new TestCloudDesktopBrowser();
        result.setId(environment.getId());
        result.setOs(environment.getOs());
        result.setBrowserName(environment.getBrowser());
        result.setBrowserVersion(environment.getBrowserVersion());
        result.setOsDisplayName(environment.getOsDisplayName());
        result.setBrowserDisplayName(environment.getBrowserDisplayName());
        return result;
    }

    /**
     * Copies the capability's fields, mapping deviceName to name and version to osVersion;
     * platform, tunnel and timeout are left unset here.
     */
    public static TestCloudMobileDevice parseAPITestCloudMobileDeviceToTestCloudMobileDevice(TestCloudMobileCapability mobile) {
        TestCloudMobileDevice result = new TestCloudMobileDevice();
        result.setId(mobile.getId());
        result.setDeviceId(mobile.getDeviceId());
        result.setManufacturer(mobile.getManufacturer());
        result.setOs(mobile.getOs());
        result.setName(mobile.getDeviceName());
        result.setOsVersion(mobile.getVersion());
        result.setManufacturer(mobile.getManufacturer());
        return result;
    }

    /**
     * The device of the mobile device model: the model's id becomes the id and the device's id the device id; the
     * platform comes from the model's OS.
     */
    public static TestCloudMobileDevice parseAPITestCloudMobileDeviceToTestCloudMobileDevice(
            APITestCloudMobileDevice device, TestCloudMobileCapability mobile, boolean usingTunnel, int timeout) {
        // Runs the single-argument overload first so that the id and OS set next overwrite the
        // capability's values. The upper-cased OS must equal a TestCloudPlatformName constant
        // name, otherwise valueOf throws IllegalArgumentException.
        TestCloudMobileDevice result = parseAPITestCloudMobileDeviceToTestCloudMobileDevice(mobile);
        result.setId(device.getId());
        result.setOs(device.getOs());
        result.setPlatformName(TestCloudPlatformName.valueOf(device.getOs().toUpperCase()));
        result.setUsingTunnel(usingTunnel);
        result.setTimeout(timeout);
        return result;
    }

    public static List<TestCloudOS> parseArrayAPITestCloudEnvironmentToTestCloudOSList(
            APITestCloudEnvironment[] environments) {
        List<TestCloudOS> osList = new ArrayList<>();
        // Linear search over the groups built so far. For example, OS values Windows, macOS,
        // windows give two groups, and the second Windows environment joins the first group
        // through addBrowser.
        for (APITestCloudEnvironment environment : environments) {
            Optional<TestCloudOS> mappedOS = osList.stream()
                    .filter((e) -> e.getOs().equalsIgnoreCase(environment.getOs())).findFirst();
            if (mappedOS.isPresent()) {
                mappedOS.get().addBrowser(environment);
            } else {
                osList.add(new TestCloudOS(environment));
            }
        }
        return osList;
    }

    public static List<TestCloudMobileOS> parseArrayAPITestCloudMobileDevideToTestMobileDeviceList(
            APITestCloudMobileDevice[] environments) {
        List<TestCloudMobileOS> mobileDeviceList = new ArrayList<>();
        for (APITestCloudMobileDevice environment : environments) {
            // Keeps only android and ios entries, in any letter case; other OS values are skipped
            // without error.
            if (environment.getOs().equalsIgnoreCase("android")
                    || environment.getOs().equalsIgnoreCase("ios")) {
                Optional<TestCloudMobileOS> mappedOS = mobileDeviceList.stream()
                        .filter((e) -> e.getOs().equalsIgnoreCase(environment.getOs())).findFirst();
                if (mappedOS.isPresent()) {
                    mappedOS.get().addOsVersionBasedOnOS(environment);
                } else {
                    mobileDeviceList.add(new TestCloudMobileOS(environment));
                }
            }
        }
        return mobileDeviceList;
    }

    public static int getOSTimeout(APITestCloudConfiguration[] configurations, String os)
            throws TestCloudAPIException {
        if (configurations != null && configurations.length > 0) {
            // The setting name is the OS plus a fixed suffix, matched ignoring case, so os android
            // matches AndroidNodePreparationTime; the first match wins.
            String osTimeoutConfigName = os.concat("NodePreparationTime");
            for (APITestCloudConfiguration configuration : configurations) {
                if (configuration.getName().equalsIgnoreCase(osTimeoutConfigName)) {
                    // The value is parsed as a decimal int. A non-numeric value throws
                    // NumberFormatException, which is unchecked and not a TestCloudAPIException.
                    int timeout = Integer.valueOf(configuration.getValue());
                    return timeout;
                }
            }
            return DEFAULT_CONNECT_TIMEOUT_IN_MINUTE;
        }
        return DEFAULT_CONNECT_TIMEOUT_IN_MINUTE;
    }

    /**
     * Returns the value of the first configuration named GATrialMessage, in any letter case, or
     * the empty string when configurations are null or empty or have no such entry.
     */
    public static String getGATrialMessageNote(APITestCloudConfiguration[] configurations) {
        if (configurations != null && configurations.length > 0) {
            String noteConfigName = "GATrialMessage";
            for (APITestCloudConfiguration configuration : configurations) {
                if (configuration.getName().equalsIgnoreCase(noteConfigName)) {
                    String note = configuration.getValue();
                    return note;
                }
            }
            return "";
        }
        return "";
    }


}
