/*
 * Reads and writes key–value settings in a properties file at a fixed location, reloading the
 * whole file on every call instead of caching it. A write loads the file, changes one key and,
 * when asked, rewrites every key. Without save the change is dropped, because nothing keeps the
 * loaded Properties. It also resolves the last login method and asks the discovery service for the
 * admin server's address.
 */
package com.evvania.katalon.application.utils;

import com.evvania.katalon.constants.GlobalStringConstants;
import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryManager;
import com.evvania.katalon.logging.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.osgi.framework.FrameworkUtil;

/**
 * The application's own properties, kept in the application properties file under the user's directory.
 */
public class ApplicationInfo {

    private static final String LOGIN_METHOD_PROPERTY = "loginMethod";

    private ApplicationInfo() {
    }

    public static synchronized String getAppProperty(String key) {
        return load().getProperty(key);
    }

    public static synchronized void setAppProperty(String key, String value, boolean save) {
        Properties properties = load();
        properties.setProperty(key, value);
        if (save) {
            File file = new File(GlobalStringConstants.APP_INFO_FILE_LOCATION);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                properties.store(out, "");
            } catch (Exception e) {
                LogUtil.logError(e);
            }
        }
    }

    /**
     * The method the user last signed in with; credentials when none is recorded.
     */
    public static LoginMethod getLoginMethod() {
        // An absent value, or a name that doesn't match a constant exactly (for example "sso" in
        // lower case), gives CREDENTIAL.
        return EnumUtils.getEnum(LoginMethod.class, getAppProperty(LOGIN_METHOD_PROPERTY), LoginMethod.CREDENTIAL);
    }

    /**
     * The address of the user's account site (the admin server), without a trailing "/".
     */
    public static String getMyServerUrl() {
        // Finds the discovery manager through the Eclipse service context of this class's bundle.
        IDiscoveryManager discoveryManager = EclipseContextFactory
                .getServiceContext(FrameworkUtil.getBundle(ApplicationInfo.class).getBundleContext())
                .get(IDiscoveryManager.class);
        // Only one trailing slash is removed, so an address ending in "//" keeps one.
        return StringUtils.removeEnd(discoveryManager.getServerUrl(ServerType.ADMIN), "/");
    }

    private static Properties load() {
        Properties properties = new Properties();
        File file = new File(GlobalStringConstants.APP_INFO_FILE_LOCATION);
        // A missing file gives empty properties, and a read that fails gives whatever loaded
        // before the error, so lookups then return null.
        if (file.isFile()) {
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (Exception e) {
                LogUtil.logError(e);
            }
        }
        return properties;
    }
}
