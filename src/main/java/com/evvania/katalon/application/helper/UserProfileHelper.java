/*
 * Reads and writes a UserProfile as JSON at a fixed file in the application's user directory,
 * through one shared Jackson mapper. Both public methods are synchronized on the class, so within
 * this process a read never overlaps a save. Errors are logged and never thrown, so callers always
 * get a profile back and a failed save goes unnoticed.
 */
package com.evvania.katalon.application.helper;

import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.constants.GlobalStringConstants;
import com.evvania.katalon.logging.LogUtil;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

/**
 * The user's profile, kept as JSON in the user's application folder (user-profile.json).
 */
public class UserProfileHelper {

    /**
     * Unknown JSON properties are ignored, so a file holding fields that UserProfile lacks still
     * loads instead of falling back to a blank profile.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private UserProfileHelper() {
    }

    /**
     * The saved profile, or a new one when none is saved or it cannot be read.
     */
    public static synchronized UserProfile getCurrentProfile() {
        File file = getProfileFile();
        if (file.isFile()) {
            try {
                return MAPPER.readValue(file, UserProfile.class);
            } catch (IOException e) {
                LogUtil.logError(e);
            }
        }
        return new UserProfile();
    }

    public static synchronized void saveProfile(UserProfile profile) {
        File file = getProfileFile();
        try {
            // Creates the user directory when it is absent; the result of mkdirs is not checked,
            // so a failure there shows up as the write's IOException.
            file.getParentFile().mkdirs();
            MAPPER.writeValue(file, profile);
        } catch (IOException e) {
            LogUtil.logError(e);
        }
    }

    private static File getProfileFile() {
        return new File(GlobalStringConstants.APP_USER_DIR_LOCATION, "user-profile.json");
    }
}
