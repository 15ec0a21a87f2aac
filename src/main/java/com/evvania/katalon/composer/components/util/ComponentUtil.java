package com.evvania.katalon.composer.components.util;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;

/**
 * Small helpers over SWT controls laid out in grids. A hidden control is also excluded from its grid, so the
 * rows close up around it.
 */
public class ComponentUtil {

    /** The control data key under which the base foreground of a control is kept (see ComponentBuilder). */
    static final String BASE_COLOR = "ComponentUtil.baseColor";

    /**
     * Scales a size given for a 96 DPI screen to this screen.
     */
    public static int applyZoom(int size) {
        return Math.round(size * Display.getDefault().getDPI().x / 96f);
    }

    public static GridLayout getGridLayout(Composite composite) {
        return (GridLayout) composite.getLayout();
    }

    public static void setGridLayout(Composite composite, int numColumns) {
        composite.setLayout(new GridLayout(numColumns, false));
    }

    /**
     * Sets the grid margins in the order top, right, bottom, left.
     */
    public static void setMargin(Composite composite, int top, int right, int bottom, int left) {
        GridLayout layout = getGridLayout(composite);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginTop = top;
        layout.marginRight = right;
        layout.marginBottom = bottom;
        layout.marginLeft = left;
    }

    /**
     * Gives every child of the composite the same width hint.
     */
    public static void setChildrenWidth(Composite composite, int width) {
        for (Control child : composite.getChildren()) {
            gridData(child).widthHint = width;
        }
        composite.layout(true, true);
    }

    public static void fontStyle(Control control, int style) {
        Font font = FontDescriptor.createFrom(control.getFont()).setStyle(style).createFont(control.getDisplay());
        control.setFont(font);
        control.addDisposeListener(e -> font.dispose());
    }

    public static void hide(Control control) {
        setVisible(control, false);
    }

    public static void show(Control control) {
        setVisible(control, true);
    }

    public static void setVisible(Control control, boolean visible) {
        gridData(control).exclude = !visible;
        control.setVisible(visible);
        control.requestLayout();
    }

    public static void setText(Button button, String text) {
        button.setText(text);
        button.requestLayout();
    }

    public static void setEnabledButton(Button button, boolean enabled) {
        button.setEnabled(enabled);
    }

    public static void enableButton(Button button) {
        setEnabledButton(button, true);
    }

    public static void disableButton(Button button) {
        setEnabledButton(button, false);
    }

    /**
     * Sets the text color; it also becomes the color that a hovered control goes back to.
     */
    public static void setColor(Control control, Color color) {
        control.setData(BASE_COLOR, color);
        control.setForeground(color);
    }

    public static void setVerticalIndent(Control control, int indent) {
        gridData(control).verticalIndent = indent;
        control.requestLayout();
    }

    public static void showError(Link link, String message, boolean visible) {
        showMessage(link, message, ColorUtil.getTextErrorColor(), visible);
    }

    public static void showSuccess(Link link, String message, boolean visible) {
        showMessage(link, message, ColorUtil.getColor("#379B3C"), visible);
    }

    private static void showMessage(Link link, String message, Color color, boolean visible) {
        link.setText(message);
        setColor(link, color);
        setVisible(link, visible);
    }

    private static GridData gridData(Control control) {
        if (!(control.getLayoutData() instanceof GridData)) {
            control.setLayoutData(new GridData());
        }
        return (GridData) control.getLayoutData();
    }
}
