package com.evvania.katalon.composer.mobile.objectspy.element;

import java.util.List;

/**
 * An element in the screen's element tree.
 */
public interface TreeMobileElement extends MobileElement {

    TreeMobileElement getParentElement();

    List<TreeMobileElement> getChildrenElement();

    /**
     * The XPath that finds the element from the root of the tree.
     */
    String getXpath();
}
