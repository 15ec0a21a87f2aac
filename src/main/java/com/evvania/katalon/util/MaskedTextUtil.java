/*
 * Hides the argument of a navigateToMaskedUrl or setMaskedText call inside a text line by
 * replacing it with asterisks of equal length.
 */
package com.evvania.katalon.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class MaskedTextUtil {
    // Group 1 of each pattern captures the argument whose value must be hidden
    private final static Pattern[] MASKED_KEYWORD = { Pattern.compile("navigateToMaskedUrl\\((.*)\\)"),
            Pattern.compile("setMaskedText.*?,(.*)\\)") };

    public static String maskedTextBasedOnKeyword(String text) {
        String maskedValue = text;
        for (Pattern pt : MASKED_KEYWORD) {
            Matcher matcher = pt.matcher(text);
            if (matcher.find()) {
                String matchString = matcher.group(1);
                // Every occurrence of the captured text is starred, even outside the call;
                // "setMaskedText(obj, 'ab')" captures " 'ab'", giving five asterisks.
                maskedValue = text.replace(matchString, StringUtils.repeat("*", matchString.length()));
                // Only the first matching pattern, in array order, is applied.
                break;
            }
        }
        return maskedValue;
    }
}
