/*
 * Builds each message style into one window, plus a box with caller colors and a
 * MessageWithIconComponent. It screenshots every box and samples two pixels: the top middle for
 * the border color, and a point three pixels in at mid-height for the background. Colors are
 * compared with a tolerance, so slight rendering differences do not fail the check. A second test
 * checks what image loading returns for icons that are not present.
 */
package com.evvania.katalon.composer.components.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.evvania.katalon.composer.resources.image.ImageManager;

import stubs.workbench.Workbench;

/**
 * Each message style paints its own rounded box: border on the edge, background inside; colors given by the
 * caller win. The screen is written to target/message-styles.png.
 */
class MessageComponentBuilderTest {

    private static void assertColor(String hex, ImageData image, int x, int y) {
        // Sums the absolute channel differences and passes below 30. For example, #249CD7 is
        // (36,156,215); drawn as (38,154,215) it differs by 2+2+0=4.
        RGB expected = ColorUtil.getColor(hex).getRGB();
        // The pixel value is mapped through the image's palette to get its RGB.
        RGB actual = image.palette.getRGB(image.getPixel(x, y));
        assertTrue(Math.abs(expected.red - actual.red) + Math.abs(expected.green - actual.green)
                + Math.abs(expected.blue - actual.blue) < 30, hex + " expected, " + actual + " drawn");
    }

    @Test
    void eachStyleDrawsItsBox() throws Exception {
        Workbench.start();
        Shell window = new Shell(Workbench.shell());
        window.setLayout(new FillLayout());
        Composite shell = new Composite(window, SWT.NONE);
        shell.setLayout(new GridLayout());
        Map<Composite, String[]> boxes = new LinkedHashMap<>();
        MessageComponentBuilder[] builders = { MessageComponentBuilder.create().infoStyle(),
                MessageComponentBuilder.create().warningStyle(), MessageComponentBuilder.create().errorStyle(),
                MessageComponentBuilder.create().successStyle() };
        // colors[i] belongs to builders[i], listed as border then background.
        String[][] colors = { { "#249CD7", "#D3EAF5" }, { "#E6B124", "#FEF4DA" }, { "#F44336", "#FBD8D5" },
                { "#379B3C", "#E0F7E3" } };
        for (int i = 0; i < builders.length; i++) {
            boxes.put(builders[i].parent(shell).fillHorizontal(true).message("Message number " + i).build(),
                    colors[i]);
        }
        // Colors set after infoStyle must override the style's own colors.
        boxes.put(MessageComponentBuilder.create().parent(shell).fillHorizontal(true).infoStyle()
                .backgroundColor(ColorUtil.getColor("#EEEEEE")).borderColor(ColorUtil.getColor("#7B1FA2"))
                .message("Caller's colors").build(), new String[] { "#7B1FA2", "#EEEEEE" });
        Color text = ColorUtil.BLACK_COLOR;
        // The icon path does not exist. The constructor takes background before border, while the
        // map entry lists border first.
        boxes.put(new MessageWithIconComponent(shell, "With icon", "no/such/icon.png", ColorUtil.getColor("#FFF3E0"),
                ColorUtil.getColor("#EF6C00"), text).create(), new String[] { "#EF6C00", "#FFF3E0" });
        // The unstyled builder is not added to the map, so it only appears in the screenshot.
        MessageComponentBuilder.create().parent(shell).message("No box").build();
        window.setBounds(200, 150, 420, 360);
        window.open();
        // Lets the window paint before any screenshot is taken.
        Workbench.settle(500);

        Workbench.screenshot(shell, new File("target/message-styles.png"));
        for (Map.Entry<Composite, String[]> box : boxes.entrySet()) {
            ImageData image = Workbench.screenshot(box.getKey(), null);
            // Row 0 is the border line. x 3 at mid-height lies inside the border, clear of the
            // rounded corners.
            assertColor(box.getValue()[0], image, image.width / 2, 0);
            assertColor(box.getValue()[1], image, 3, image.height / 2);
        }
        window.dispose();
    }

    @Test
    void anIconThatIsNotShippedIsTheBlankPlaceholder() {
        // A missing icon resolves to the same image as blank.png.
        assertEquals(ImageManager.getImage("blank.png"), ImageManager.getImage("info_status_32.png"));
        // Another missing image still comes back with alpha transparency.
        assertEquals(SWT.TRANSPARENCY_ALPHA, ImageManager.getImage("x.gif").getImageData().getTransparencyType());
    }
}
