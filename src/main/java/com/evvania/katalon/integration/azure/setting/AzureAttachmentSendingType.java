package com.evvania.katalon.integration.azure.setting;

/**
 * When a run's report files are attached to its Azure test run.
 */
public enum AzureAttachmentSendingType {
    SEND_ALWAYS, SEND_IF_FAILS
}
