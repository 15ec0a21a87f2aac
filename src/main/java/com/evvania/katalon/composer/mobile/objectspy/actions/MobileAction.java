package com.evvania.katalon.composer.mobile.objectspy.actions;

/**
 * The keywords the device view's menu offers on an element.
 */
public enum MobileAction {
    CaptureObject("Capture Object"),
    VerifyElementExist("Verify Element Exist"),
    VerifyElementNotExist("Verify Element Not Exist"),
    VerifyElementVisible("Verify Element Visible"),
    VerifyElementNotVisible("Verify Element Not Visible"),
    VerifyElementChecked("Verify Element Checked"),
    VerifyElementNotChecked("Verify Element Not Checked"),
    VerifyElementText("Verify Element Text"),
    WaitForElementPresent("Wait For Element Present"),
    WaitForElementNotPresent("Wait For Element Not Present");

    private final String description;

    private MobileAction(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
