/*
 * Creates the same rounded, outlined message panel with an icon and a wrapping label, but with
 * every color fixed by the caller at construction instead of chosen from a style or theme. The
 * constructor only stores the values; create() builds the widgets under the parent and keeps the
 * root composite, which getControl() returns afterwards.
 */
package com.evvania.katalon.composer.components.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class MessageWithIconComponent {

    private Composite parent;

    private String message;

    private String imageKey;

    private Color backgroundColor;

    private Color borderColor;

    private Color textColor;

    /**
     * Null until create() runs; getControl() hands out this reference.
     */
    private Composite messageComposite;

    private static final int BORDER_RADIUS = 4;

    private static final int BORDER_WIDTH = 1;

    private static final int ICON_SIZE = 16;

    public MessageWithIconComponent(Composite parent, String message, String imageKey, Color backgroundColor,
            Color borderColor, Color textColor) {
        this.parent = parent;
        this.message = message;
        this.imageKey = imageKey;
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
        this.textColor = textColor;
    }

    public Composite create() {
        // Always fills horizontally and forces children to inherit the painted background; the two
        // columns hold the icon and the label.
        messageComposite = (Composite) ComponentBuilder.gridContainer(parent, 2)
                .margin(8)
                .fillHorizontal()
                .backgroundMode(SWT.INHERIT_FORCE)
                .build();
        // Paint a rounded box filled with the background color and outlined with the border color
        messageComposite.addPaintListener(e -> {
            GC gc = e.gc;
            Rectangle bounds = messageComposite.getBounds();
            gc.setAntialias(SWT.ON);
            gc.setBackground(backgroundColor);
            // Width and height lose BORDER_WIDTH because SWT rectangles span x to x+width, keeping
            // the outline inside the bounds; arcs of 8 give corners of radius 4.
            gc.fillRoundRectangle(0, 0, bounds.width - BORDER_WIDTH, bounds.height - BORDER_WIDTH, BORDER_RADIUS * 2,
                    BORDER_RADIUS * 2);
            gc.setForeground(borderColor);
            gc.setLineWidth(BORDER_WIDTH);
            gc.drawRoundRectangle(0, 0, bounds.width - BORDER_WIDTH, bounds.height - BORDER_WIDTH, BORDER_RADIUS * 2,
                    BORDER_RADIUS * 2);
        });

        // The icon is always added, so imageKey must name an image; it is drawn at 16x16 and
        // pinned to the top.
        ComponentBuilder.image(messageComposite, imageKey).size(ICON_SIZE, ICON_SIZE).top().build();

        Label messageLabel = new Label(messageComposite, SWT.WRAP);
        messageLabel.setText(message);
        messageLabel.addPaintListener(new PaintListener() {

            @Override
            public void paintControl(PaintEvent e) {
                // Reapplies the caller's colors on every paint; unlike the builder's label, the
                // text color here does not follow the theme.
                messageLabel.setBackground(backgroundColor);
                messageLabel.setForeground(textColor);
            }
        });
        // Filling and grabbing horizontal space lets wrapped text use the width beside the icon.
        GridData resultLabelLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
        messageLabel.setLayoutData(resultLabelLayoutData);
        return messageComposite;
    }

    public Composite getControl() {
        return messageComposite;
    }

}
