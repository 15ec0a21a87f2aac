/*
 * Checks that masking a keyword call turns its secret argument, quotes included, into the same
 * number of asterisks. The first argument of setMaskedText and calls of other keywords stay
 * unchanged.
 */
package com.evvania.katalon.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MaskedTextUtilTest {

    @Test
    void masksTheSecretArgument() {
        assertEquals("WebUI.navigateToMaskedUrl(**************)",
                MaskedTextUtil.maskedTextBasedOnKeyword("WebUI.navigateToMaskedUrl('https://x/s3')"));
        assertEquals("WebUI.setMaskedText(findTestObject('Page/pwd'),********)",
                MaskedTextUtil.maskedTextBasedOnKeyword("WebUI.setMaskedText(findTestObject('Page/pwd'),'hunter')"));
        assertEquals("WebUI.navigateToMaskedUrl(****************)",
                MaskedTextUtil.maskedTextBasedOnKeyword("WebUI.navigateToMaskedUrl('https://x/(s3)')"));
        // The value 'hun,t)er' is ten characters with its quotes and gives ten asterisks, so a
        // comma or a ')' inside the quotes does not end the argument.
        assertEquals("WebUI.setMaskedText(findTestObject('Page/pwd'),**********)",
                MaskedTextUtil.maskedTextBasedOnKeyword("WebUI.setMaskedText(findTestObject('Page/pwd'),'hun,t)er')"));
        assertEquals("WebUI.click(x)", MaskedTextUtil.maskedTextBasedOnKeyword("WebUI.click(x)"));
    }
}
