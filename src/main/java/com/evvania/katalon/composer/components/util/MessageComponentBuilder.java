/*
 * Builds an SWT message box: a two-column grid composite with an optional status icon beside a
 * wrapping text label, painted as a rounded, outlined panel whose colors come from the chosen
 * style and the current light or dark theme. Callers start from create(), chain the setters, set a
 * parent, then call build(), which reads every field at that moment. The style shortcuts set both
 * the style and the icon key, so their order against imageKey() decides which icon wins. When no
 * colors are passed in, build() resolves them from the four style-to-color maps and stores them
 * back into the fields.
 */
package com.evvania.katalon.composer.components.util;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class MessageComponentBuilder {

    private Composite parent;

    private boolean fillHorizontal;

    /**
     * Starts empty so build() can pass it to Label.setText, which rejects null, when no message
     * was ever set.
     */
    private String message = "";

    private String imageKey;

    /**
     * When left null, build() fills it from the style and theme; a color set here takes precedence
     * over the style's color.
     */
    private Color backgroundColor;

    private Color borderColor;

    /**
     * With NONE, build() paints no panel, and none of the color maps has an entry for it.
     */
    private MessageStyle style = MessageStyle.NONE;

    private static final Color INFORMATIVE_MESSAGE_BACKGROUND_COLOR = ColorUtil.getColor("#D3EAF5");

    private static final Color INFORMATIVE_MESSAGE_BORDER_COLOR = ColorUtil.getColor("#249CD7");

    private static final Color INFORMATIVE_MESSAGE_BACKGROUND_DARK_COLOR = ColorUtil.getColor("#2D4854");

    private static final Color INFORMATIVE_MESSAGE_BORDER_DARK_COLOR = ColorUtil.getColor("#246D91");

    private static final Color WARNING_MESSAGE_BACKGROUND_COLOR = ColorUtil.getColor("#FEF4DA");

    private static final Color WARNING_MESSAGE_BORDER_COLOR = ColorUtil.getColor("#E6B124");

    private static final Color WARNING_MESSAGE_BACKGROUND_DARK_COLOR = ColorUtil.getColor("#5E5233");

    private static final Color WARNING_MESSAGE_BORDER_DARK_COLOR = ColorUtil.getColor("#84703B");

    private static final Color ERROR_MESSAGE_BACKGROUND_COLOR = ColorUtil.getColor("#FBD8D5");

    private static final Color ERROR_MESSAGE_BORDER_COLOR = ColorUtil.getColor("#F44336");

    private static final Color ERROR_MESSAGE_BACKGROUND_DARK_COLOR = ColorUtil.getColor("#5C3530");

    private static final Color ERROR_MESSAGE_BORDER_DARK_COLOR = ColorUtil.getColor("#803416");

    private static final Color SUCCESS_MESSAGE_BACKGROUND_COLOR = ColorUtil.getColor("#E0F7E3");

    private static final Color SUCCESS_MESSAGE_BORDER_COLOR = ColorUtil.getColor("#379B3C");

    private static final Color SUCCESS_MESSAGE_BACKGROUND_DARK_COLOR = ColorUtil.getColor("#324730");

    private static final Color SUCCESS_MESSAGE_BORDER_DARK_COLOR = ColorUtil.getColor("#37703A");

    /**
     * Light-theme fills per style. NONE has no key, so a lookup for it would give null, which is
     * why build() only looks up colors for the other styles.
     */
    private static final Map<MessageStyle, Color> BACKGROUND_COLORS = Map.of(MessageStyle.INFO,
            INFORMATIVE_MESSAGE_BACKGROUND_COLOR, MessageStyle.WARNING, WARNING_MESSAGE_BACKGROUND_COLOR,
            MessageStyle.ERROR, ERROR_MESSAGE_BACKGROUND_COLOR, MessageStyle.SUCCESS, SUCCESS_MESSAGE_BACKGROUND_COLOR);

    private static final Map<MessageStyle, Color> BORDER_COLORS = Map.of(MessageStyle.INFO,
            INFORMATIVE_MESSAGE_BORDER_COLOR, MessageStyle.WARNING, WARNING_MESSAGE_BORDER_COLOR, MessageStyle.ERROR,
            ERROR_MESSAGE_BORDER_COLOR, MessageStyle.SUCCESS, SUCCESS_MESSAGE_BORDER_COLOR);

    private static final Map<MessageStyle, Color> BACKGROUND_DARK_COLORS = Map.of(MessageStyle.INFO,
            INFORMATIVE_MESSAGE_BACKGROUND_DARK_COLOR, MessageStyle.WARNING, WARNING_MESSAGE_BACKGROUND_DARK_COLOR,
            MessageStyle.ERROR, ERROR_MESSAGE_BACKGROUND_DARK_COLOR, MessageStyle.SUCCESS,
            SUCCESS_MESSAGE_BACKGROUND_DARK_COLOR);

    private static final Map<MessageStyle, Color> BORDER_DARK_COLORS = Map.of(MessageStyle.INFO,
            INFORMATIVE_MESSAGE_BORDER_DARK_COLOR, MessageStyle.WARNING, WARNING_MESSAGE_BORDER_DARK_COLOR,
            MessageStyle.ERROR, ERROR_MESSAGE_BORDER_DARK_COLOR, MessageStyle.SUCCESS,
            SUCCESS_MESSAGE_BORDER_DARK_COLOR);

    /**
     * Passed doubled as the arc width and height, because SWT takes the corner's full diameter,
     * giving corners of radius 4.
     */
    private static final int BORDER_RADIUS = 4;

    private static final int BORDER_WIDTH = 1;

    /**
     * Icons are scaled to 16x16 even though the shortcut styles name 32-pixel image files.
     */
    private static final int ICON_SIZE = 16;

    /**
     * Entry point for chaining; each setter returns this same instance.
     */
    public static MessageComponentBuilder create() {
        return new MessageComponentBuilder();
    }

    public MessageComponentBuilder parent(Composite parent) {
        this.parent = parent;
        return this;
    }

    public MessageComponentBuilder fillHorizontal(boolean fillHorizontal) {
        this.fillHorizontal = fillHorizontal;
        return this;
    }

    public MessageComponentBuilder message(String message) {
        this.message = message;
        return this;
    }

    public MessageComponentBuilder imageKey(String imageKey) {
        this.imageKey = imageKey;
        return this;
    }

    public MessageComponentBuilder backgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public MessageComponentBuilder borderColor(Color borderColor) {
        this.borderColor = borderColor;
        return this;
    }

    public MessageComponentBuilder style(MessageStyle style) {
        this.style = style;
        return this;
    }

    /**
     * Sets the icon as well as the style, so a different icon needs an imageKey() call after this
     * one, not before.
     */
    public MessageComponentBuilder infoStyle() {
        this.style = MessageStyle.INFO;
        this.imageKey = "info_status_32.png";
        return this;
    }

    public MessageComponentBuilder warningStyle() {
        this.style = MessageStyle.WARNING;
        this.imageKey = "warning_status_32.png";
        return this;
    }

    public MessageComponentBuilder errorStyle() {
        this.style = MessageStyle.ERROR;
        this.imageKey = "error_status_32.png";
        return this;
    }

    public MessageComponentBuilder successStyle() {
        this.style = MessageStyle.SUCCESS;
        this.imageKey = "success_status_32.png";
        return this;
    }

    public Composite build() {
        // Two columns hold the icon and the label; with no icon, the label alone takes the first
        // cell. INHERIT_FORCE makes the children show the composite's painted background rather
        // than their own.
        var messageBuilder = ComponentBuilder.gridContainer(parent, 2)
                .margin(8)
                .backgroundMode(SWT.INHERIT_FORCE);
        if (fillHorizontal) {
            messageBuilder = messageBuilder.fillHorizontal();
        }
        Composite messageComposite = messageBuilder.build();
        if (style != MessageStyle.NONE) {
            // Resolved colors are kept in the fields, so building again from this builder reuses
            // them even if the theme has changed since.
            if (backgroundColor == null) {
                backgroundColor = getBackgroundColor();
            }
            if (borderColor == null) {
                borderColor = getBorderColor();
            }

            // Paint a rounded box filled with the background color and outlined with the border color
            messageComposite.addPaintListener(e -> {
                GC gc = e.gc;
                Rectangle bounds = messageComposite.getBounds();
                gc.setAntialias(SWT.ON);
                gc.setBackground(backgroundColor);
                // Width and height lose BORDER_WIDTH because SWT rectangles span x to x+width: a
                // 200x40 composite is drawn from 0,0 to 199,39, so the one-pixel outline stays
                // inside its bounds.
                gc.fillRoundRectangle(0, 0, bounds.width - BORDER_WIDTH, bounds.height - BORDER_WIDTH, BORDER_RADIUS * 2,
                        BORDER_RADIUS * 2);
                gc.setForeground(borderColor);
                gc.setLineWidth(BORDER_WIDTH);
                gc.drawRoundRectangle(0, 0, bounds.width - BORDER_WIDTH, bounds.height - BORDER_WIDTH,
                        BORDER_RADIUS * 2, BORDER_RADIUS * 2);
            });
        }

        // A null key, the default unless a style shortcut or imageKey() set one, leaves the icon
        // out.
        if (imageKey != null) {
            ComponentBuilder.image(messageComposite, imageKey).size(ICON_SIZE, ICON_SIZE).top().build();
        }

        Label messageLabel = new Label(messageComposite, SWT.WRAP);
        messageLabel.setText(message);
        messageLabel.addPaintListener(new PaintListener() {

            @Override
            public void paintControl(PaintEvent e) {
                // Colors are applied on each paint, so the text color follows the theme at paint
                // time rather than at build time, and the background is whatever the field holds
                // then.
                messageLabel.setBackground(backgroundColor);
                messageLabel.setForeground(getTextColor());
            }
        });
        // Filling and grabbing horizontal space lets the wrapped text use the width left beside
        // the icon; top alignment matches the icon's top().
        messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
        return messageComposite;
    }

    /**
     * White text on dark themes, black otherwise.
     */
    private Color getTextColor() {
        if (ColorUtil.isDarkTheme()) {
            return ColorUtil.WHITE_COLOR;
        }
        return ColorUtil.BLACK_COLOR;
    }

    /**
     * Called only for styles other than NONE; picks the dark or light map by the current theme.
     */
    private Color getBackgroundColor() {
        if (ColorUtil.isDarkTheme()) {
            return BACKGROUND_DARK_COLORS.get(style);
        } else {
            return BACKGROUND_COLORS.get(style);
        }
    }

    private Color getBorderColor() {
        if (ColorUtil.isDarkTheme()) {
            return BORDER_DARK_COLORS.get(style);
        } else {
            return BORDER_COLORS.get(style);
        }
    }

}
