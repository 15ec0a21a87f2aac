package com.evvania.katalon.composer.components.util;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

/**
 * The fonts of the composer: the regular dialog font and two heading sizes derived from it (H2 bold).
 */
public class FontUtil {

    public static final Font REGULAR = JFaceResources.getDialogFont();

    public static final Font H2 = derive(6, SWT.BOLD);

    public static final Font H4 = derive(2, SWT.NORMAL);

    private static Font derive(int extraHeight, int style) {
        FontDescriptor regular = FontDescriptor.createFrom(REGULAR);
        return regular.setHeight(regular.getFontData()[0].getHeight() + extraHeight)
                .setStyle(style)
                .createFont(Display.getDefault());
    }
}
