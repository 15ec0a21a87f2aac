package com.evvania.katalon.composer.mobile.objectspy.util;

import com.evvania.katalon.composer.mobile.objectspy.dialog.MobileDeviceView;
import com.evvania.katalon.composer.mobile.objectspy.element.MobileElement;
import com.evvania.katalon.composer.mobile.objectspy.element.TreeMobileElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Finds elements by where they are on the screen (in the device's coordinates).
 */
public class ElementSelectionHelper {

    /**
     * The elements whose bounds hold the point, the top-most first: a child lies over its parent, a later sibling
     * over an earlier one. Empty without a tree.
     */
    public List<TreeMobileElement> findTopMostElementsByLocation(TreeMobileElement root, int x, int y) {
        List<TreeMobileElement> found = new ArrayList<>();
        if (root != null) {
            collect(root, x, y, found);
        }
        Collections.reverse(found);
        return found;
    }

    private void collect(TreeMobileElement element, int x, int y, List<TreeMobileElement> found) {
        Rectangle bounds = getElementBounds(element);
        if (bounds.width > 0 && bounds.height > 0 && bounds.contains(x, y)) {
            found.add(element);
        }
        element.getChildrenElement().forEach(child -> collect(child, x, y, found));
    }

    /**
     * The element's x, y, width and height; 0 for those it lacks.
     */
    public Rectangle getElementBounds(MobileElement element) {
        Map<String, String> attributes = element.getAttributes();
        return new Rectangle(size(attributes, "x"), size(attributes, "y"), size(attributes, "width"),
                size(attributes, "height"));
    }

    private static int size(Map<String, String> attributes, String name) {
        String value = attributes.get(name);
        return value == null ? 0 : MobileDeviceView.parseSize(value);
    }
}
