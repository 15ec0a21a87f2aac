package com.evvania.katalon.ai.core.constant;

/**
 * What kind of project file an attachment is.
 */
public enum StudioAssistFileType {
    OTHER, TEST_CASE, TEST_SUITE, PROFILE, WEB_SERVICE_OBJECT, LISTENER, JAVA, GROOVY, FEATURE_FILE
}
