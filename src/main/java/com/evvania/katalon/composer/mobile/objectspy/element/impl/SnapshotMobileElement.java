package com.evvania.katalon.composer.mobile.objectspy.element.impl;

import com.evvania.katalon.composer.mobile.objectspy.element.TreeMobileElement;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * An element of a page source the device gave (a snapshot of its screen), with its attributes and its bounds as
 * x, y, width and height.
 */
public abstract class SnapshotMobileElement implements TreeMobileElement {

    private final Map<String, String> attributes = new LinkedHashMap<>();

    private final List<TreeMobileElement> children = new ArrayList<>();

    private SnapshotMobileElement parent;

    private String tagName;

    private int index;

    /**
     * The root of the page source's element tree: an Android (UiAutomator), iOS XCUITest or older iOS (UIAutomation)
     * snapshot by the element types it names.
     */
    public static TreeMobileElement parse(String pageSource) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(pageSource)))
                .getDocumentElement();
        String kind = pageSource.contains("XCUIElementType") ? "XCUI" : pageSource.contains("<UIA") ? "UIA" : "";
        return build(root, null, kind, 1);
    }

    private static SnapshotMobileElement build(Element node, SnapshotMobileElement parent, String kind, int index) {
        SnapshotMobileElement element = kind.equals("XCUI") ? new IosXCUISnapshotMobileElement()
                : kind.equals("UIA") ? new IosSnapshotMobileElement() : new AndroidSnapshotMobileElement();
        element.parent = parent;
        element.tagName = node.getTagName();
        element.index = index;
        NamedNodeMap nodeAttributes = node.getAttributes();
        for (int i = 0; i < nodeAttributes.getLength(); i++) {
            element.attributes.put(nodeAttributes.item(i).getNodeName(), nodeAttributes.item(i).getNodeValue());
        }
        element.readBounds(element.attributes);
        Map<String, Integer> indexes = new LinkedHashMap<>();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element childElement = (Element) child;
                int childIndex = indexes.merge(childElement.getTagName(), 1, Integer::sum);
                element.children.add(build(childElement, element, kind, childIndex));
            }
        }
        return element;
    }

    /**
     * Puts the element's bounds into x, y, width and height when the device names them otherwise; x and y are 0
     * when it gives none.
     */
    protected void readBounds(Map<String, String> attributes) {
        attributes.putIfAbsent("x", "0");
        attributes.putIfAbsent("y", "0");
    }

    /**
     * The element's type without its platform's prefix, and its text or id, e.g. "Button - Sign in".
     */
    protected String getName(String type, String... texts) {
        for (String text : texts) {
            if (StringUtils.isNotBlank(text)) {
                return type + " - " + StringUtils.substringAfterLast("/" + text, "/");
            }
        }
        return type;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public TreeMobileElement getParentElement() {
        return parent;
    }

    @Override
    public List<TreeMobileElement> getChildrenElement() {
        return children;
    }

    @Override
    public String getXpath() {
        return parent == null ? "/" + tagName : parent.getXpath() + "/" + tagName + "[" + index + "]";
    }

    @Override
    public String toString() {
        return getName();
    }
}
