package com.evvania.katalon.session.core.model;

/**
 * The features a licence gates. Flags hold a Boolean, quotas an int.
 */
public enum ProductFeature {
    GUI,
    CLI,
    OFFLINE,
    TEST_SUITE_CREATIONS_LIMIT,
    PRIVATE_PLUGIN,
    SOURCE_CODE_FOR_DEBUGGING,
    DECOMPILE_CLASS_FILE,
    IMPORT_SELENIUM_IDE_V3,
    STUDIOASSIST_EXECUTE_PROMPT,
    TEST_OBJECT_REFACTORING,
    SELF_HEALING,
    SMART_LOCATOR,
    IMAGE_LOCATOR,
    ONLINE_PAID_PLUGINS,
    GIT_SSH
}
