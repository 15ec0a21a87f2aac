package com.evvania.katalon.feature;

/**
 * Each constant names one feature and carries no fields, so its name() string and its declaration
 * order are all it holds.
 */
public enum KSEFeature {
   SELF_HEALING,
   WEB_LOCATOR_SETTINGS,
   CUSTOM_WEB_SERVICE_METHOD,
   CUSTOM_WEB_SERVICE_REQUEST_TIMEOUT,
   CUSTOM_WEB_SERVICE_RESPONSE_SIZE_LIMIT,
   ORACLE_EXTERNAL_DATA,
   SQL_SERVER_EXTERNAL_DATA,
   /**
    * This spelling is the name() string, so renaming the constant changes what name() returns and
    * what valueOf accepts.
    */
   ADDTIONAL_TEST_DATA_SOURCE,
   MULTIPLE_DATA_SOURCE_COMBINATION,
   CHECKPOINT,
   REPORT_HISTORY,
   EXPORT_JUNIT_REPORT,
   TEST_OBJECT_REFACTORING,
   EXPORT_TEST_ARTIFACTS,
   IMPORT_TEST_ARTIFACTS,
   DYNAMIC_TEST_SUITE,
   CONSOLE_LOG_CUSTOMIZATION,
   DEBUG_MODE,
   SOURCE_CODE_FOR_DEBUGGING,
   DECOMPILE_CLASS_FILE,
   CONFIGURE_USAGE_TRACKING,
   CONFIGURE_RECEIVE_DYNAMIC_CONTENT_NOTIFICATIONS,
   CONFIGURE_SHOW_START_PAGE_CONTENTS,
   SSL_CLIENT_CERTIFICATE,
   GIT_SSH,
   PRIVATE_PLUGINS,
   CREATE_GENERIC_PROJECT_TYPE,
   OVERRIDE_TESTOPS_AUTHENTICATION,
   RECORDER_RUN_FROM_SELECTED_STEP,
   RECORDER_RUN_SELECTED_STEPS,
   LAUNCH_ARGUMENTS_SETTINGS,
   TEST_CASE_RUN_FROM_SELECTED_STEP,
   TEST_CASE_DEBUG_FROM_SELECTED_STEP,
   TEST_CASE_TOGGLE_STEP,
   RERUN_IMMEDIATELY,
   TEST_SUITE_COLLECTION_EXECUTION_EMAIL,
   /**
    * Windows native recorder feature [ KSE-only ].
    */
   WINDOWS_NATIVE_RECORDER,
   /**
    * Import OpenApi / Swagger specs feature.
    */
   IMPORT_OPENAPI,

   /**
    * filter already added test cases is allowed for KSE edition
    */
   FILTER_ALREADY_ADDED_TEST_CASES,

   /**
    * Selenium IDE V3 converting feature
    */
   IMPORT_SELENIUM_IDE_V3,

   /**
    * Applitools Eyes-related integration
    */
   APPLITOOLS_PLUGIN,

   EXCLUDE_BUILTIN_LIBRARIES,
   
   IMPORT_EXPORT_DESIRED_CAPABILITIES,

   TEST_CASE_DATA_BINDING,

   /**
    * Support NTLM authentication
    */
   NTLM_AUTHENTICATION,
   /**
    * Support auto export to HTML when executing Test Suite Collection
    */
   AUTO_EXPORT_TEST_SUITE_COLLECTION_HTML,

   UNLIMITED_TEST_SUITE_CREATIONS,
   
   HIDE_HOSTNAME,

   STUDIOASSIST_EXECUTE_PROMPT,
   
   /**
    * The support for generating test cases for APIs.
    */
   API_TESTCASE_GENERATION,
   
   /**
    * Adding constants after this one leaves every existing ordinal() unchanged, while inserting
    * one earlier shifts the ordinals of all later constants.
    */
   AWS_SIGNATURE,
}
