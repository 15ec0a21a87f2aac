/*
 * Shows a device screenshot scaled to the viewport height on a canvas, and lets the user pick UI
 * elements from the element tree by hovering and clicking. refreshDialog loads the screenshot and
 * root element, and renderScreenshot derives the ratios that every conversion between canvas
 * pixels and element coordinates relies on. Mouse moves store the elements under the cursor in
 * lastPosibleElements, Ctrl or Command cycles elementLayerIndex through them, and a left click or
 * a context-menu choice hands the chosen element to the parent dialog. Each state change schedules
 * an asynchronous redraw, and a 500 ms timer toggles the phase in which highlighted rectangles are
 * painted, so they blink.
 */
package com.evvania.katalon.composer.mobile.objectspy.dialog;

import com.evvania.katalon.composer.components.impl.control.ScrollableComposite;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.mobile.objectspy.components.MobileKeywordContextMenu;
import com.evvania.katalon.composer.mobile.objectspy.element.MobileElement;
import com.evvania.katalon.composer.mobile.objectspy.element.TreeMobileElement;
import com.evvania.katalon.composer.mobile.objectspy.util.ElementSelectionHelper;
import com.evvania.katalon.core.util.TimeUtil;
import com.evvania.katalon.core.webui.util.OSUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

public class MobileDeviceView {
    /**
     * Shared lookup of element bounds, used for drawing, coordinate conversion and
     * findContainerRect.
     */
    private ElementSelectionHelper helper;

    /**
     * Screenshot resized to the viewport height. It is created in scaleImage and disposed before
     * each replacement, and while it is null the canvas paints nothing.
     */
    private Image scaledScreenShot;

    /**
     * Full-size image loaded from the file given to refreshDialog. It is kept so that resizes can
     * rescale from it, and it is disposed when a new file arrives.
     */
    private Image originalScreenshot;
    
    private Canvas canvas;

    /**
     * Rectangles already converted to canvas pixels; they are painted in green only while
     * highlighPhase is true.
     */
    private List<Rectangle> highlightRects;

    /**
     * Elements found under the cursor on the last mouse move; the list is emptied when the mouse
     * leaves the canvas.
     */
    private List<TreeMobileElement> lastPosibleElements;

    /**
     * Flipped every 500 ms by the timer in createControls, which makes highlightRects blink.
     */
    private boolean highlighPhase;

    /**
     * Element units per screenshot pixel: root width divided by image width.
     */
    private double elementXRatio;

    /**
     * Also derived from widths, so element coordinates scale by the same factor on both axes.
     */
    private double elementYRatio;

    /**
     * Screenshot pixels per canvas pixel: image height divided by viewport height. The scaled
     * image is the original divided by this value.
     */
    private double screenshotYRatio;
    
    private TreeMobileElement rootElement;
    
    private TreeMobileElement lastFocusedElement;
    
    /**
     * Last cursor position in canvas pixels, or null once the mouse leaves; it is shown converted
     * to element coordinates.
     */
    private Point cursorCoordinate;

    private boolean isDisposed;

    private MobileElementInspectorDialog parentDialog;
    
    private ScrolledComposite scrolledComposite;
    
    private Label locatorLabel;
    
    private Label deviceNameLabel;

    /**
     * Position in lastPosibleElements of the element the user is targeting. It is reset to 0 when
     * the list under the cursor changes and advanced by Ctrl or Command.
     */
    private int elementLayerIndex;
    
    public MobileDeviceView(MobileElementInspectorDialog parentDialog) {
        this.helper = new ElementSelectionHelper();
        this.highlightRects = new ArrayList<>();
        this.lastPosibleElements = new ArrayList<>();
        this.parentDialog = parentDialog;
    }

    /**
     * Builds a header showing the device name, a locator label, a scrolling canvas and a tip
     * label, then wires the mouse, keyboard and timer handlers. Most other methods use the widgets
     * created here, so this runs first.
     */
    public Composite createControls(Composite parent) {
        Composite mainComposite = ComponentBuilder.gridContainer(parent)
                .fill()
                .build();
        Composite labelGroup = ComponentBuilder.gridContainer(mainComposite, 2, 0)
                .fillHorizontal()
                .build();
        Label deviceViewLabel = ComponentBuilder.label(labelGroup)
                .text("DEVICE VIEW")
                .bold()
                .build();
        GridData leftGridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        deviceViewLabel.setLayoutData(leftGridData);
        deviceNameLabel = ComponentBuilder.label(labelGroup)
                .text(StringUtils.EMPTY)
                .build();
        GridData rightGridData = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
        deviceNameLabel.setLayoutData(rightGridData);
        
        Composite deviceViewContainer = ComponentBuilder.gridContainer(mainComposite, 1, SWT.BORDER)
                .fill()
                .build();
        locatorLabel = ComponentBuilder.label(deviceViewContainer)
                .text(StringUtils.EMPTY)
                .background(ColorUtil.GRAY_DARK_COLOR)
                .fillHorizontal()
                .height(ComponentUtil.applyZoom(16))
                .build();
        scrolledComposite = new ScrollableComposite(deviceViewContainer, SWT.V_SCROLL | SWT.H_SCROLL);
        scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        scrolledComposite.setLayout(new GridLayout());
        Composite container = ComponentBuilder.fillContainer(scrolledComposite).build();
        scrolledComposite.setContent(container);
        // Paint order matters: the screenshot goes first, then the blinking highlights, then the
        // candidate outlines, and the coordinate text ends on top.
        canvas = ComponentBuilder.canvas(container)
                .onPaint((event, gc, widget) -> {
                    if (scaledScreenShot != null && !scaledScreenShot.isDisposed()) {
                        gc.drawImage(scaledScreenShot, 0, 0);
                        
                        if (highlighPhase) {
                            if (!highlightRects.isEmpty()) {
                                Color oldForegroundColor = gc.getForeground();
                                gc.setForeground(ColorUtil.getColor("#76BF42"));
                                int oldLineWidth = gc.getLineWidth();
                                gc.setLineWidth(2);
                                highlightRects.forEach(rect -> {
                                    gc.drawRectangle(rect.x, rect.y, rect.width, rect.height);
                                });
                                gc.setLineWidth(oldLineWidth);
                                gc.setForeground(oldForegroundColor);
                            }
                        }
                        // The target is drawn red and last so it sits over the others. The next
                        // layer, which Ctrl would select, is drawn blue and the rest faint dark
                        // gray, each with a 1-based label. With three candidates and index 2,
                        // nextIndex is 0, so index 1 is gray labelled 2, index 0 is blue labelled
                        // 1 and index 2 is red labelled 3.
                        MobileElement targetElement = null;
                        if (!lastPosibleElements.isEmpty()) {
                            targetElement = lastPosibleElements.get(elementLayerIndex);
                            int nextIndex = (elementLayerIndex + 1) % lastPosibleElements.size();
                            // With a single candidate, nextIndex wraps to 0 and nextElement is the
                            // target itself; it is painted blue and then overdrawn in red.
                            MobileElement nextElement = lastPosibleElements.size() > nextIndex ? lastPosibleElements.get(nextIndex) : null;
                            for (int index = 0; index < lastPosibleElements.size(); index++) {
                                MobileElement elementI = lastPosibleElements.get(index);
                                if (elementI != targetElement && elementI != nextElement) {
                                    drawElementRect(elementI, gc, "#333333", 100, index + 1);
                                }
                            }
                            if (nextElement != null){
                                drawElementRect(nextElement, gc, "#3c7be6", 200, nextIndex + 1);
                            }
                            drawElementRect(targetElement, gc, "#ff0000", 255, elementLayerIndex + 1);
                        }
                        drawCoordinates(gc, targetElement);
                    }
                })
                .onResize(event -> {
                    rerenderScreenview();
                })
                .onClick(event -> {
                    // Only button 1 selects the element under the cursor.
                    if (event.button == 1) {
                        inspectHoveringElement();
                    }
                })
                .mouseTrack(new MouseTrackAdapter() {
                    // Leaving the canvas clears the candidates and the cursor, so the locator
                    // label falls back to lastFocusedElement.
                    public void mouseExit(MouseEvent e) {
                        lastPosibleElements.clear();
                        cursorCoordinate = null;
                        redrawCanvas();
                        rerenderLocatorLabel();
                    }
                })
                .onMouseMove(event -> {
                    ElementSelectionHelper helper = new ElementSelectionHelper();
                    cursorCoordinate = new Point(event.x, event.y);
                    // The cursor is converted into element coordinates before asking the helper
                    // which elements contain it.
                    Point cursorPosition = screenToElementSpace(event.x, event.y);
                    List<TreeMobileElement> elements = helper.findTopMostElementsByLocation(rootElement, cursorPosition.x, cursorPosition.y);

                    // The chosen layer survives only while the same elements stay under the cursor
                    // and the index is still in range. Any other list resets it to the first
                    // element.
                    boolean hasChanged = !lastPosibleElements.equals(elements) || elements.size() - 1 < elementLayerIndex;
                    if (hasChanged) {
                        elementLayerIndex = 0;
                    }
                    if (!elements.isEmpty()) {
                        TreeMobileElement mostPosibleElement = elements.get(elementLayerIndex);
                        locatorLabel.setText(MessageFormat.format("{0} ({1}/{2})", mostPosibleElement.getName(), elementLayerIndex + 1, elements.size()));
                    }
                    lastPosibleElements = elements;

                    redrawCanvas();
                    rerenderLocatorLabel();
                }).build();
        canvas.pack();
        // Registered on the Display rather than the canvas, so Ctrl or Command cycles layers
        // whichever widget has focus. Each press advances the index modulo the candidate count,
        // for example from the third of three back to the first.
        Listener layerKeyFilter = event -> {
            if (canvas.isDisposed()) {
                return;
            }
            if ((event.keyCode == SWT.CTRL || event.keyCode == SWT.COMMAND) && lastPosibleElements.size() > 0) {
                elementLayerIndex = (elementLayerIndex + 1) % lastPosibleElements.size();
                redrawCanvas();
                rerenderLocatorLabel();
            }
        };
        parent.getDisplay().addFilter(SWT.KeyDown, layerKeyFilter);
        // Removes the display-wide filter together with the canvas, so it stops handling keys once
        // the view is gone.
        canvas.addDisposeListener(e -> canvas.getDisplay().removeFilter(SWT.KeyDown, layerKeyFilter));
        
        // Runs every 500 ms and cancels itself once the canvas is disposed; redrawCanvas moves the
        // repaint onto the UI thread.
        TimeUtil.setInterval(timer -> {
            if (canvas.isDisposed()) {
                TimeUtil.cancel(timer);
            }
            highlighPhase = !highlighPhase;
            redrawCanvas();
        }, 500);

        ComponentBuilder.label(deviceViewContainer)
                .text(MessageFormat.format("Tips: You can press [{0}] to switch between layers.", OSUtil.isMac() ? "Command" : "Ctrl"))
                .fillHorizontal()
                .background(ColorUtil.GRAY_DARK_COLOR)
                .build();
        
        // Must come after the canvas exists, because the menu is attached to it.
        createKeywordContextMenu();
        
        return mainComposite;
    }
    
    /**
     * Draws overlay text at the canvas top-left: the cursor position in element coordinates, then
     * the target element's bounds, joined by " / ", for example "(120, 340) / (0, 300) 360x80".
     * When neither is available, nothing is drawn.
     */
    private void drawCoordinates(GC gc, MobileElement mostPosibleElement) {
        List<String> info = new ArrayList<>();
        if (cursorCoordinate != null) {
            Point cursorPosition = screenToElementSpace(cursorCoordinate);
            String cursorCoordinateInfo = MessageFormat.format("({0,number,#}, {1,number,#})", cursorPosition.x, cursorPosition.y);
            info.add(cursorCoordinateInfo);
        }
        if (mostPosibleElement  != null) {
            Rectangle elementBounds = helper.getElementBounds(mostPosibleElement);
            String elementInfo = MessageFormat.format("({0,number,#}, {1,number,#}) {2,number,#}x{3,number,#}",
                    elementBounds.x, elementBounds.y,
                    elementBounds.width, elementBounds.height);
            info.add(elementInfo);
        }
        if (info.isEmpty()) {
            return;
        }
        String infoString = String.join(" / ", info);
        gc.setForeground(ColorUtil.getColor("#ffffff"));
        gc.setBackground(ColorUtil.getColor("#333333"));
        gc.drawText(infoString, 0, 0);
    }
    
    /**
     * Outlines the element in canvas pixels with the given color and alpha. For index 1 or more,
     * it also writes the index on a filled label at the rectangle's top-left corner. The alpha
     * stays set on the GC for later drawing in the same paint.
     */
    private void drawElementRect(MobileElement element, GC gc, String color, int alpha, int index) {
        Rectangle rect = elementToScreenSpace(element);
        gc.setLineWidth(2);
        gc.setAlpha(alpha);
        gc.setForeground(ColorUtil.getColor(color));
        gc.drawRectangle(rect.x, rect.y, rect.width, rect.height);
        if (index >= 1) {
            gc.setBackground(ColorUtil.getColor(color));
            gc.setForeground(ColorUtil.getColor("#ffffff"));
            gc.drawText(String.valueOf(index), rect.x, rect.y);
        }
    }
    
    /**
     * Prefers the hovered candidate at elementLayerIndex, prefixed with "(i/n) ". When the index
     * is out of range, such as after mouseExit empties the list, it falls back to the last clicked
     * element's name with no prefix, or to an empty label.
     */
    private void rerenderLocatorLabel() {
        TreeMobileElement mostPosibleElement = lastFocusedElement;
        boolean shouldHighlightHoveringElement = lastPosibleElements.size() - 1 >= elementLayerIndex;
        if (shouldHighlightHoveringElement) {
            mostPosibleElement = lastPosibleElements.get(elementLayerIndex);
        }
        
        String indicator = shouldHighlightHoveringElement ? MessageFormat.format("({0}/{1}) ", elementLayerIndex + 1, lastPosibleElements.size()) : "";
        
        String locator = mostPosibleElement != null ? MessageFormat.format("{0}{1}", indicator, mostPosibleElement.getName()) : "";
        locatorLabel.setText(locator);
    }

    /**
     * Both menu callbacks first select the hovered element in the parent dialog. Choosing a
     * keyword then reports the action with a null second argument. The element query converts the
     * menu's point into element coordinates and returns what the parent captures there.
     */
    private void createKeywordContextMenu() {
        MobileKeywordContextMenu keywordContextMenu = new MobileKeywordContextMenu(canvas);
        keywordContextMenu.onKeywordClickedListener((mobileAction, currentPoint) -> {
            inspectHoveringElement();
            parentDialog.onActionChosen(mobileAction, null);
        });
        keywordContextMenu.whichElementChosen(currentPoint -> {
            inspectHoveringElement();
            Point clickPosition = screenToElementSpace(currentPoint.x, currentPoint.y);
            return parentDialog.captureMobileElement(clickPosition.x, clickPosition.y);
        });
    }

    /**
     * Does nothing when no candidate sits at elementLayerIndex. Otherwise it remembers the
     * candidate as lastFocusedElement for the locator label and passes it to the parent dialog.
     */
    private void inspectHoveringElement() {
        if (lastPosibleElements.size() - 1 < elementLayerIndex) {
            return;
        }
        TreeMobileElement target = lastPosibleElements.get(elementLayerIndex);
        lastFocusedElement = target;
        parentDialog.setSelectedElement(target);
    }
    
    /**
     * Compares canvas pixels against the scrolled viewport; intValue truncates the values toward
     * zero rather than rounding them.
     */
    public boolean isElementOnScreen(Double x, Double y, Double width, Double height) {
        Rectangle elementRect = new Rectangle(x.intValue(), y.intValue(), width.intValue(), height.intValue());
        return elementRect.intersects(getCurrentViewportRect());
    }
    
    /**
     * Asks the scrolled composite to put the given canvas point at the viewport's top-left corner.
     */
    private void scrollToElement(Double x, Double y) {
        scrolledComposite.setOrigin(x.intValue(), y.intValue());
    }
    
    /**
     * The viewport origin comes from the scrollbar selections, with 0 for a hidden bar, and its
     * size comes from the scrolled composite itself.
     */
    private Rectangle getCurrentViewportRect() {
        ScrollBar verticalBar = scrolledComposite.getVerticalBar();
        ScrollBar horizontalBar = scrolledComposite.getHorizontalBar();

        int viewPortY = verticalBar.isVisible() ? verticalBar.getSelection() : 0;
        int viewPortX = horizontalBar.isVisible() ? horizontalBar.getSelection() : 0;
        Point viewPortSize = scrolledComposite.getSize();
        Rectangle viewPortRect = new Rectangle(viewPortX, viewPortY, viewPortSize.x, viewPortSize.y);
        return viewPortRect;
    }
    
    /**
     * Takes the rectangle in element coordinates; it is converted to canvas pixels before being
     * stored.
     */
    public void highlight(Rectangle rect) {
        internalHighlightRects(Arrays.asList(rect));
    }
    
    /**
     * Each value is rounded with safeRoundDouble, so 10.5 becomes 11.
     */
    public void highlight(double x, double y, double width, double height) {
        highlight(new Rectangle(safeRoundDouble(x), safeRoundDouble(y), safeRoundDouble(width), safeRoundDouble(height)));
    }
    
    public void highlightRects(List<Rectangle> rects) {
        internalHighlightRects(rects);
    }
    
    /**
     * A null or empty list leaves the current highlights in place. Otherwise the new rectangles,
     * in canvas pixels, replace the old ones. If the first one does not intersect the viewport,
     * the view scrolls to its top-left corner.
     */
    private void internalHighlightRects(List<Rectangle> rects) {
        if (rects == null || rects.size() == 0) {
            return;
        }
        
        List<Rectangle> scaledRects = rects.stream()
                .map(rectI -> elementToScreenSpace(rectI))
                .collect(Collectors.toList());
        
        this.highlightRects.clear();
        this.highlightRects.addAll(scaledRects);
        
        // Display.getCurrent() only returns a display on a UI thread, so callers are expected to
        // be on one.
        Display.getCurrent().syncExec(() -> {
            Rectangle firstRect = scaledRects.get(0);
            double currentX = firstRect.x;
            double currentY = firstRect.y;
            double currentWidth = firstRect.width;
            double currentHeight = firstRect.height;
            if (!isElementOnScreen(currentX, currentY, currentWidth, currentHeight)) {
                scrollToElement(currentX, currentY);
            }
        });
        
        redrawCanvas();
    }
    
    /**
     * Returns a new image that the caller must dispose. The source is stretched to the target size
     * with antialiasing and high interpolation, and the GC is disposed right after drawing.
     */
    private Image scaleImage(Image image, double newWidth, double newHeight) {
        Image scaled = new Image(Display.getDefault(), safeRoundDouble(newWidth), safeRoundDouble(newHeight));
        GC gc = new GC(scaled);
        gc.setAntialias(SWT.ON);
        gc.setInterpolation(SWT.HIGH);
        gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, safeRoundDouble(newWidth), safeRoundDouble(newHeight));
        gc.dispose();
        return scaled;
    }
    
    /**
     * Highlights the element's bounds as given by the helper, in element coordinates.
     */
    public void highlightElement(MobileElement selectedElement) {
        highlight(helper.getElementBounds(selectedElement));
    }

    /**
     * Finds the area of the screen that the element tree spans. It walks down from the root while
     * each node has at most one child, keeping the largest bounds seen, and stops after the first
     * node with several children. On iOS, an XCUIElementTypeWindow node ends the walk and its
     * bounds are returned at once.
     */
    private Rectangle findContainerRect(MobileElement root) {
        Rectangle containerRect = new Rectangle(0, 0, 0, 0);
        for (TreeMobileElement elementI = (TreeMobileElement) root; elementI != null;) {
            Rectangle rectI = helper.getElementBounds(elementI);
            // The element type is read from the type attribute, falling back to class.
            String type = Objects.toString(elementI.getAttributes().get("type"), elementI.getAttributes().get("class"));
            // for IOS view types
            if (StringUtils.startsWith(type, "XCUI")) {
                if (StringUtils.equals(type, "XCUIElementTypeWindow")) {
                    return rectI;
                }
            }
            int areaI = rectI.width * rectI.height;
            int containerArea = containerRect.width * containerRect.height;
            if (areaI > containerArea) {
                containerRect = rectI;
            }
            List<TreeMobileElement> children = elementI.getChildrenElement();
            if (children.size() > 1) {
                break;
            } else {
                elementI = children != null && children.size() > 0 ? children.get(0) : null;
            }
        }
        
        // A container starting more than 200 units from the top is treated as a dialog and yields
        // null, so renderScreenshot falls back to the whole image.
        boolean isDialog = containerRect.y > 200; 
        return isDialog ? null : containerRect;
    }

    private Rectangle elementToScreenSpace(MobileElement element) {
        return elementToScreenSpace(helper.getElementBounds(element));
    }

    /**
     * Divides by both ratios to map element coordinates to canvas pixels. With a 1080x2160
     * screenshot, a root 360 wide and a 1080-pixel-high viewport, elementXRatio is 1/3 and
     * screenshotYRatio is 2, so an element at (60, 120) lands at (90, 180).
     */
    private Rectangle elementToScreenSpace(Rectangle elementSpaceRect) {
        return new Rectangle(
                safeRoundDouble(elementSpaceRect.x / elementXRatio / screenshotYRatio),
                safeRoundDouble(elementSpaceRect.y / elementYRatio / screenshotYRatio),
                safeRoundDouble(elementSpaceRect.width / elementXRatio / screenshotYRatio),
                safeRoundDouble(elementSpaceRect.height / elementYRatio / screenshotYRatio)
        );    
    }

    private Point screenToElementSpace(Point screenSpaceRect) {
        return screenToElementSpace(screenSpaceRect.x, screenSpaceRect.y);    
    }
    
    /**
     * Inverse of elementToScreenSpace. With the same ratios, canvas point (90, 180) maps back to
     * (60, 120), and (100, 200) maps to (67, 133) after rounding.
     */
    private Point screenToElementSpace(int x, int y) {
        return new Point(
                safeRoundDouble(x * elementXRatio * screenshotYRatio),
                safeRoundDouble(y * elementYRatio * screenshotYRatio)
        );    
    }
    
    /**
     * Replaces the root and the screenshot. Highlights are dropped and the old full-size image is
     * disposed; a null file leaves no screenshot, so nothing is painted. Load or render failures
     * are logged rather than thrown.
     */
    public void refreshDialog(File imageFile, MobileElement root) {
        try {
            rootElement = (TreeMobileElement) root;
            highlightRects.clear();
            redrawCanvas();
            if (originalScreenshot != null) {
                originalScreenshot.dispose();
            }
            if (imageFile != null) {
                ImageDescriptor imgDesc = ImageDescriptor.createFromURL(imageFile.toURI().toURL());
                originalScreenshot = imgDesc.createImage();
            } else {
                originalScreenshot = null;
            }
            renderScreenshot(root, originalScreenshot);
        } catch (Exception ex) {
            LoggerSingleton.logError(ex);
        }
    }
    
    /**
     * The text update is queued with asyncExec, and disposal is checked again inside because the
     * label can be disposed before the update runs. A null name shows as empty.
     */
    public void refreshDeviceName(String deviceName) {
        if (deviceNameLabel != null && !deviceNameLabel.isDisposed()) {
            deviceNameLabel.getDisplay().asyncExec(() -> {
                if (!deviceNameLabel.isDisposed()) {
                    deviceNameLabel.setText(deviceName != null ? deviceName : StringUtils.EMPTY);
                    deviceNameLabel.getParent().layout();
                }
            });
        }
    }
    
    /**
     * Called on canvas resize; while rootElement is null there is nothing to rescale.
     */
    private void rerenderScreenview() {
        if (rootElement == null) {
            return;
        }
        renderScreenshot(rootElement, originalScreenshot);
    }
    
    /**
     * Recomputes the ratios and the scaled image. The screenshot is fitted to the viewport height,
     * so a 2160-pixel-high image in a 1080-pixel viewport gets screenshotYRatio 2 and is drawn at
     * 540x1080. Without a screenshot the ratios keep their previous values.
     */
    private void renderScreenshot(MobileElement root, Image screenshot) {
        try {
            if (scaledScreenShot != null) {
                scaledScreenShot.dispose();
            }
            if (screenshot == null) {
                scaledScreenShot = null;
            } else {
                // Runs synchronously on the UI thread because it reads widget sizes and must
                // finish before the redraw below.
                UISynchronizeService.syncExec(() -> {
                    Rectangle imgBounds = screenshot.getBounds();
                    Point canvasSize = scrolledComposite.getSize();
                    Rectangle rootRect = imgBounds;
                    if (root != null) {
                        Rectangle foundRootRect = findContainerRect(root);
                        if (foundRootRect != null) {
                            rootRect = foundRootRect;
                        }
                    }
                    // Without a usable container the image bounds are used, which makes
                    // elementXRatio 1 so element units and screenshot pixels coincide.
                    elementXRatio = rootRect.width / (double) imgBounds.width;
                    elementYRatio = rootRect.width / (double) imgBounds.width;
                    screenshotYRatio = imgBounds.height / (double) canvasSize.y;
                    scaledScreenShot = scaleImage(screenshot, imgBounds.width / screenshotYRatio,  imgBounds.height / screenshotYRatio);
                });
            }
    
            redrawCanvas();
            refreshView();
        } catch (Exception ex) {
            LoggerSingleton.logError(ex);
        }
    }
    
    /**
     * Queued on the default display. The minimum content size becomes the scaled image size less
     * 10 in each direction, or the natural content size when there is no image.
     */
    private void refreshView() {
        if(scrolledComposite == null)
            return;
        Display.getDefault().asyncExec(() -> {
            if (scaledScreenShot != null){
                scrolledComposite.setMinSize(scaledScreenShot.getImageData().width - 10, 
                        scaledScreenShot.getImageData().height - 10);
            } else {
                scrolledComposite.setMinSize(scrolledComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
            }
        });
    }

    /**
     * Queues the repaint on the UI thread so that the timer and other threads can call it; nothing
     * happens once the canvas is disposed.
     */
    private void redrawCanvas() {
        UISynchronizeService.asyncExec(() -> {
            if (!canvas.isDisposed()) {
                canvas.redraw();
            }                    
        });
    }
    
    /**
     * Flag stored for callers; it is separate from the disposal state of the SWT widgets.
     */
    public void setDisposed(boolean isDisposed) {
        this.isDisposed = isDisposed;
    }
    
    public boolean isDisposed() {
        return isDisposed;
    }
    
    /**
     * Rounds with Math.round, then clamps to the int range: 2.5 gives 3, -2.5 gives -2, 3e9 gives
     * Integer.MAX_VALUE and NaN gives 0.
     */
    public static int safeRoundDouble(double d) {
        long rounded = Math.round(d);
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, rounded));
    }
    
    /**
     * Parses a decimal string and rounds it, so "12.6" gives 13; a non-numeric string throws
     * NumberFormatException.
     */
    public static int parseSize(String size) {
        return safeRoundDouble(Double.parseDouble(size));
    }
}
