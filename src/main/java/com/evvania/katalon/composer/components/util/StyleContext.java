package com.evvania.katalon.composer.components.util;

import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.swt.graphics.Color;

/**
 * A scoped default style: widgets that {@link ComponentBuilder} builds between {@link #begin()} and
 * {@link #end()} take its background and text color unless the builder sets its own. Scopes nest.
 */
public class StyleContext {

    private static final Deque<StyleContext> scopes = new ArrayDeque<>();

    private Color background;

    private Color color;

    public static void begin() {
        scopes.push(new StyleContext());
    }

    public static void setBackground(Color background) {
        scopes.peek().background = background;
    }

    public static void setColor(Color color) {
        scopes.peek().color = color;
    }

    public static void end() {
        scopes.pop();
    }

    static Color getBackground() {
        return scopes.isEmpty() ? null : scopes.peek().background;
    }

    static Color getColor() {
        return scopes.isEmpty() ? null : scopes.peek().color;
    }
}
