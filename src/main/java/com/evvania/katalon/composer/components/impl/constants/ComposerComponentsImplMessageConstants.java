package com.evvania.katalon.composer.components.impl.constants;

/**
 * Labels of the composer's own components.
 */
public class ComposerComponentsImplMessageConstants {

    public static final String POPOVER_NEXT = "Next";

    public static final String POPOVER_FINISH = "Finish";
}
