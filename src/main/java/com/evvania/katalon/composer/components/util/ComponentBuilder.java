/*
 * Each builder wraps a control made in its factory, plus a GridData taken from the control or made
 * new. Chained calls change that grid data or record colors and a font, and build() applies them
 * in one step and sets the grid data on the control. Several subclasses set size hints after
 * super.build(), so the measured size includes the font and text applied there.
 * GridContainerBuilder also holds a GridLayout whose margins it starts at zero.
 */
package com.evvania.katalon.composer.components.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

import com.evvania.katalon.composer.resources.image.ImageManager;

/**
 * Fluent builders for the controls of the composer, laid out in grids. Each factory makes the control at once;
 * the chained calls set its grid data, layout and look, and {@code build()} applies them and returns the control.
 * Colors not set on a builder come from the current {@link StyleContext}. An active color or background is the
 * one shown while the mouse is over the control.
 */
public class ComponentBuilder {

    /** Paints on a canvas built by {@link CanvasBuilder#onPaint(PaintHandler)}. */
    public interface PaintHandler {
        void paint(PaintEvent event, GC gc, Canvas canvas);
    }

    /**
     * A single column and no style bits.
     */
    public static GridContainerBuilder gridContainer(Composite parent) {
        return gridContainer(parent, 1);
    }

    public static GridContainerBuilder gridContainer(Composite parent, int numColumns) {
        return gridContainer(parent, numColumns, SWT.NONE);
    }

    public static GridContainerBuilder gridContainer(Composite parent, int numColumns, int style) {
        // The columns may differ in width; the GridContainerBuilder constructor zeroes the
        // layout's margins and sets it on the composite.
        return new GridContainerBuilder(new Composite(parent, style), new GridLayout(numColumns, false));
    }

    /**
     * Lays out an existing composite in a grid, keeping its grid layout and grid data if it has them.
     */
    public static GridContainerBuilder fromGrid(Composite composite) {
        // An existing grid layout is reused and changed in place, so its margins drop to zero even
        // if they were set before; a composite with another kind of layout gets a new grid layout
        // instead.
        return new GridContainerBuilder(composite,
                composite.getLayout() instanceof GridLayout layout ? layout : new GridLayout());
    }

    public static FillContainerBuilder fillContainer(Composite parent) {
        return new FillContainerBuilder(parent);
    }

    public static LabelBuilder label(Composite parent) {
        return label(parent, SWT.NONE);
    }

    public static LabelBuilder label(Composite parent, int style) {
        return new LabelBuilder(new Label(parent, style));
    }

    public static SeparatorBuilder separator(Composite parent) {
        return new SeparatorBuilder(new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL));
    }

    public static LinkBuilder link(Composite parent) {
        return link(parent, SWT.NONE);
    }

    public static LinkBuilder link(Composite parent, int style) {
        return new LinkBuilder(new Link(parent, style));
    }

    public static TextBuilder text(Composite parent, int style) {
        return new TextBuilder(new Text(parent, style));
    }

    public static StyledTextBuilder styledText(Composite parent, int style) {
        return new StyledTextBuilder(new StyledText(parent, style));
    }

    public static ButtonBuilder button(Composite parent) {
        return new ButtonBuilder(new Button(parent, SWT.PUSH));
    }

    public static CanvasBuilder canvas(Composite parent) {
        // Double buffering keeps the canvas from flickering when it repaints, such as on hover.
        return new CanvasBuilder(new Canvas(parent, SWT.DOUBLE_BUFFERED));
    }

    /**
     * A canvas that shows the image of the key as its background image.
     */
    public static ImageBuilder image(Composite parent, String imageKey) {
        // Not double-buffered; ImageBuilder.build sets the image as the canvas's background image.
        return new ImageBuilder(new Canvas(parent, SWT.NONE), imageKey);
    }

    /**
     * C is the control type and B the builder's own type, so every chained call returns the
     * subclass and its own methods stay available.
     */
    public abstract static class ControlBuilder<C extends Control, B extends ControlBuilder<C, B>> {

        protected final C control;

        protected final GridData gridData;

        /**
         * The color and font fields stay null until set; build() then falls back to StyleContext
         * for background and color, and leaves the font alone.
         */
        protected Color background;

        protected Color activeBackground;

        protected Color color;

        protected Color activeColor;

        protected Font font;

        ControlBuilder(C control) {
            this.control = control;
            // Reusing grid data the control already has lets fromGrid keep earlier settings; a new
            // GridData starts with SWT's defaults.
            this.gridData = control.getLayoutData() instanceof GridData data ? data : new GridData();
        }

        @SuppressWarnings("unchecked")
        protected B self() {
            // The cast holds because each subclass here names itself as B.
            return (B) this;
        }

        public B fill() {
            // Fill plus grab in both directions makes the control take all spare room of its cell,
            // row and column.
            gridData.horizontalAlignment = SWT.FILL;
            gridData.verticalAlignment = SWT.FILL;
            gridData.grabExcessHorizontalSpace = true;
            gridData.grabExcessVerticalSpace = true;
            return self();
        }

        public B fillHorizontal() {
            gridData.horizontalAlignment = SWT.FILL;
            gridData.grabExcessHorizontalSpace = true;
            return self();
        }

        public B noFillHorizontal() {
            // Undoes fillHorizontal: the control keeps its preferred width at the start of its
            // cell.
            gridData.horizontalAlignment = SWT.BEGINNING;
            gridData.grabExcessHorizontalSpace = false;
            return self();
        }

        public B left() {
            // Unlike noFillHorizontal, the grab flag is left as it is.
            gridData.horizontalAlignment = SWT.BEGINNING;
            return self();
        }

        /**
         * Aligns the control to the right end of the space its column takes.
         */
        public B right() {
            gridData.horizontalAlignment = SWT.END;
            // Grabbing widens the column to take spare width, so END alignment pushes the control
            // to the far right of that space.
            gridData.grabExcessHorizontalSpace = true;
            return self();
        }

        public B top() {
            gridData.verticalAlignment = SWT.BEGINNING;
            return self();
        }

        public B middle() {
            gridData.verticalAlignment = SWT.CENTER;
            return self();
        }

        public B bottom() {
            gridData.verticalAlignment = SWT.END;
            return self();
        }

        public B width(int width) {
            // Width and height hints are used as given, in pixels, with no zoom applied;
            // SWT.DEFAULT (-1) clears them.
            gridData.widthHint = width;
            return self();
        }

        public B height(int height) {
            gridData.heightHint = height;
            return self();
        }

        public B minWidth(int minWidth) {
            // A minimum only takes effect while the matching grab flag is set on the grid data.
            gridData.minimumWidth = minWidth;
            return self();
        }

        public B minHeight(int minHeight) {
            gridData.minimumHeight = minHeight;
            return self();
        }

        public B colSpan(int columns) {
            // The control takes this many cells of its row, pushing later controls along.
            gridData.horizontalSpan = columns;
            return self();
        }

        public B marginTop(int margin) {
            // The indent is added above the control inside its cell, so the row grows by it.
            gridData.verticalIndent = margin;
            return self();
        }

        /**
         * Keeps a gap of this size between the control and its neighbour in the row (a grid keeps it on the
         * control's leading side).
         */
        public B marginRight(int margin) {
            gridData.horizontalIndent = margin;
            return self();
        }

        /**
         * Sets the horizontal spacing of the grid that holds the control.
         */
        public B gridSpacing(int spacing) {
            // Changes the parent's layout, not this control's grid data, so it affects every
            // control in that grid.
            ComponentUtil.getGridLayout(control.getParent()).horizontalSpacing = spacing;
            return self();
        }

        public B background(Color background) {
            this.background = background;
            return self();
        }

        public B activeBackground(Color activeBackground) {
            this.activeBackground = activeBackground;
            return self();
        }

        public B color(Color color) {
            this.color = color;
            return self();
        }

        public B activeColor(Color activeColor) {
            this.activeColor = activeColor;
            return self();
        }

        public B font(Font font) {
            this.font = font;
            return self();
        }

        public C build() {
            // Colors resolve when build() runs, so the StyleContext in effect at that moment
            // decides, not the one at the factory call.
            Color base = background != null ? background : StyleContext.getBackground();
            Color foreground = color != null ? color : StyleContext.getColor();
            // Either fallback may be null, in which case the control keeps its own default.
            if (base != null) {
                control.setBackground(base);
            }
            if (foreground != null) {
                // Goes through ComponentUtil rather than setForeground; the exit listener below
                // reads the color back under ComponentUtil.BASE_COLOR.
                ComponentUtil.setColor(control, foreground);
            }
            if (font != null) {
                control.setFont(font);
            }
            // Hover listeners are added only when an active color exists, so plain controls carry
            // none.
            if (activeBackground != null || activeColor != null) {
                control.addListener(SWT.MouseEnter, e -> {
                    if (activeBackground != null) {
                        control.setBackground(activeBackground);
                    }
                    if (activeColor != null) {
                        control.setForeground(activeColor);
                    }
                });
                control.addListener(SWT.MouseExit, e -> {
                    // Restores the base found at build time, and a null base resets the control to
                    // its default background; the foreground comes from the color stored on the
                    // control, not from this builder.
                    control.setBackground(base);
                    control.setForeground((Color) control.getData(ComponentUtil.BASE_COLOR));
                });
            }
            // The same GridData object is set, so size hints that subclasses change after
            // super.build() still count at the next layout.
            control.setLayoutData(gridData);
            return control;
        }
    }

    /**
     * Margins and spacing set here belong to the composite's own grid, while the inherited
     * alignment and size calls set its grid data in its parent.
     */
    public static class GridContainerBuilder extends ControlBuilder<Composite, GridContainerBuilder> {

        private final GridLayout layout;

        GridContainerBuilder(Composite composite, GridLayout layout) {
            super(composite);
            this.layout = layout;
            // Margins start at zero instead of GridLayout's default of 5 pixels.
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            composite.setLayout(layout);
        }

        public GridContainerBuilder margin(int margin) {
            return margin(margin, margin, margin, margin);
        }

        /**
         * Sets the margins in the order top, right, bottom, left.
         */
        public GridContainerBuilder margin(int top, int right, int bottom, int left) {
            ComponentUtil.setMargin(control, top, right, bottom, left);
            return this;
        }

        /**
         * Overrides the base meaning: here it is the top margin inside this grid, not an indent of
         * the composite in its parent.
         */
        @Override
        public GridContainerBuilder marginTop(int margin) {
            layout.marginTop = margin;
            return this;
        }

        /**
         * Likewise sets the grid's right margin instead of the composite's horizontal indent.
         */
        @Override
        public GridContainerBuilder marginRight(int margin) {
            layout.marginRight = margin;
            return this;
        }

        public GridContainerBuilder marginBottom(int margin) {
            layout.marginBottom = margin;
            return this;
        }

        public GridContainerBuilder marginLeft(int margin) {
            layout.marginLeft = margin;
            return this;
        }

        public GridContainerBuilder marginHorizontal(int margin) {
            // Both calls are this class's layout versions, so the grid's left and right margins
            // change, not any indent.
            return marginLeft(margin).marginRight(margin);
        }

        public GridContainerBuilder gridHorizontalSpacing(int spacing) {
            layout.horizontalSpacing = spacing;
            return this;
        }

        public GridContainerBuilder gridVerticalSpacing(int spacing) {
            layout.verticalSpacing = spacing;
            return this;
        }

        public GridContainerBuilder gridLayout(int numColumns, boolean makeColumnsEqualWidth) {
            // Changing the count after children exist re-flows them over the new number of columns
            // at the next layout.
            layout.numColumns = numColumns;
            layout.makeColumnsEqualWidth = makeColumnsEqualWidth;
            return this;
        }

        public GridContainerBuilder backgroundMode(int mode) {
            // Sets how children paint their backgrounds over this composite, such as
            // SWT.INHERIT_FORCE.
            control.setBackgroundMode(mode);
            return this;
        }
    }

    public static class FillContainerBuilder extends ControlBuilder<Composite, FillContainerBuilder> {

        FillContainerBuilder(Composite parent) {
            super(new Composite(parent, SWT.NONE));
            control.setLayout(new FillLayout());
        }
    }

    public static class LabelBuilder extends ControlBuilder<Label, LabelBuilder> {

        private boolean bold;

        private int autoWidth;

        LabelBuilder(Label label) {
            super(label);
        }

        public LabelBuilder text(String text) {
            control.setText(text);
            return this;
        }

        public LabelBuilder image(Image image) {
            control.setImage(image);
            return this;
        }

        public LabelBuilder image(String imageKey) {
            // The image comes from ImageManager by key; this builder does not dispose it.
            return image(ImageManager.getImage(imageKey));
        }

        public LabelBuilder bold() {
            bold = true;
            return this;
        }

        /**
         * A width of at least this many (zoomed) pixels, wider if the text needs it.
         */
        public LabelBuilder autoWidth(int width) {
            autoWidth = width;
            return this;
        }

        @Override
        public Label build() {
            // Base settings, font included, come first, so bolding afterwards is not replaced by a
            // font set with font().
            super.build();
            if (bold) {
                ComponentUtil.fontStyle(control, SWT.BOLD);
            }
            if (autoWidth > 0) {
                // Measured after the font and bold style are set, so the width fits the final
                // look; e.g. a zoomed minimum of 120 and a text needing 150 gives a hint of 150,
                // and a text needing 80 gives 120.
                gridData.widthHint = Math.max(ComponentUtil.applyZoom(autoWidth),
                        control.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
            }
            return control;
        }
    }

    public static class SeparatorBuilder extends ControlBuilder<Label, SeparatorBuilder> {

        SeparatorBuilder(Label separator) {
            super(separator);
        }
    }

    public static class LinkBuilder extends ControlBuilder<Link, LinkBuilder> {

        LinkBuilder(Link link) {
            super(link);
        }

        /**
         * Shows the text as a link that opens the URL in the system browser.
         */
        public LinkBuilder linkTo(String text, String url) {
            // The text and URL go into the link markup as given; only the text between the anchor
            // tags is clickable.
            control.setText("<a href=\"" + url + "\">" + text + "</a>");
            // e.text carries the href of the clicked anchor, which Program.launch hands to the
            // system.
            control.addListener(SWT.Selection, e -> Program.launch(e.text));
            return this;
        }
    }

    public static class TextBuilder extends ControlBuilder<Text, TextBuilder> {

        TextBuilder(Text text) {
            super(text);
        }

        public TextBuilder text(String text) {
            control.setText(text);
            return this;
        }

        public TextBuilder onChange(Listener listener) {
            // SWT fires Modify on every change, including ones made with setText.
            control.addListener(SWT.Modify, listener);
            return this;
        }
    }

    public static class StyledTextBuilder extends ControlBuilder<StyledText, StyledTextBuilder> {

        StyledTextBuilder(StyledText styledText) {
            super(styledText);
        }

        public StyledTextBuilder text(String text) {
            control.setText(text);
            return this;
        }

        public StyledTextBuilder verticalIndent(int indent) {
            // Sets the same grid field as marginTop.
            gridData.verticalIndent = indent;
            return this;
        }
    }

    public static class ButtonBuilder extends ControlBuilder<Button, ButtonBuilder> {

        private boolean defaultButton;

        private int minWidth;

        ButtonBuilder(Button button) {
            super(button);
        }

        public ButtonBuilder text(String text) {
            control.setText(text);
            return this;
        }

        public ButtonBuilder onClick(Listener listener) {
            control.addListener(SWT.Selection, listener);
            return this;
        }

        public ButtonBuilder defaultButton() {
            defaultButton = true;
            return this;
        }

        /**
         * A width of at least this many (zoomed) pixels, wider if the text needs it.
         */
        public ButtonBuilder autoSizeSM(int width) {
            minWidth = width;
            return this;
        }

        @Override
        public Button build() {
            super.build();
            // Measured after the text and font are set; e.g. a zoomed minimum of 90 with a label
            // needing 60 keeps 90.
            if (minWidth > 0) {
                gridData.widthHint = Math.max(ComponentUtil.applyZoom(minWidth),
                        control.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
            }
            if (defaultButton) {
                // Enter presses the shell's default button; a later call for another button
                // replaces it.
                control.getShell().setDefaultButton(control);
            }
            return control;
        }
    }

    /**
     * A canvas that draws its text centred on a (rounded) filled box, or whatever its paint handler draws.
     */
    public static class CanvasBuilder extends ControlBuilder<Canvas, CanvasBuilder> {

        /**
         * When null, build() adds neither size hints nor its own painting, so the canvas shows
         * only what onPaint handlers draw.
         */
        private String text;

        private Color hoverBackground;

        private int borderRadius;

        private Color borderColor;

        private int borderWidth;

        private int width;

        private int height;

        /**
         * Changed only by the enter and exit listeners, which build() adds only when
         * hoverBackground is set.
         */
        private boolean hovered;

        CanvasBuilder(Canvas canvas) {
            super(canvas);
        }

        public CanvasBuilder text(String text) {
            this.text = text;
            return this;
        }

        public CanvasBuilder hoverBackground(Color hoverBackground) {
            this.hoverBackground = hoverBackground;
            return this;
        }

        public CanvasBuilder borderRadius(int borderRadius) {
            this.borderRadius = borderRadius;
            return this;
        }

        public CanvasBuilder borderColor(Color borderColor) {
            this.borderColor = borderColor;
            return this;
        }

        public CanvasBuilder borderWidth(int borderWidth) {
            this.borderWidth = borderWidth;
            return this;
        }

        /**
         * A size of at least this many (zoomed) pixels, larger if the text needs it.
         */
        public CanvasBuilder autoSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public CanvasBuilder onClick(Listener listener) {
            // The hand cursor marks the canvas as clickable; the listener fires on button release.
            control.setCursor(control.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
            control.addListener(SWT.MouseUp, listener);
            return this;
        }

        public CanvasBuilder onPaint(PaintHandler handler) {
            // Paint listeners run in the order added, so a handler added before build() paints
            // first and the text box from build() is drawn over it.
            control.addPaintListener(e -> handler.paint(e, e.gc, control));
            return this;
        }

        public CanvasBuilder onResize(Listener listener) {
            control.addListener(SWT.Resize, listener);
            return this;
        }

        public CanvasBuilder onMouseMove(Listener listener) {
            control.addListener(SWT.MouseMove, listener);
            return this;
        }

        public CanvasBuilder mouseTrack(MouseTrackListener listener) {
            control.addMouseTrackListener(listener);
            return this;
        }

        @Override
        public Canvas build() {
            // The fill is read before the next step replaces background, so the box keeps the
            // chosen color.
            Color fill = background != null ? background : StyleContext.getBackground();
            if (borderRadius > 0) {
                // With rounded corners the canvas itself takes the parent's background, so the
                // area outside the rounded box blends into the parent.
                background = control.getParent().getBackground();
            }
            super.build();
            if (text == null) {
                return control;
            }
            // A temporary GC used only to measure the text; it holds a native resource and must be
            // disposed.
            GC measure = new GC(control);
            Point extent = measure.textExtent(text);
            measure.dispose();
            // If the zoomed minimum width is 100, the text is 60 wide and the zoomed padding is
            // 16, the hint is max(100, 76) = 100.
            gridData.widthHint = Math.max(ComponentUtil.applyZoom(width), extent.x + ComponentUtil.applyZoom(16));
            // Height works the same way, with a smaller padding of 4 before zoom.
            gridData.heightHint = Math.max(ComponentUtil.applyZoom(height), extent.y + ComponentUtil.applyZoom(4));
            if (hoverBackground != null) {
                control.addListener(SWT.MouseEnter, e -> setHovered(true));
                control.addListener(SWT.MouseExit, e -> setHovered(false));
            }
            control.addPaintListener(e -> {
                Rectangle area = control.getClientArea();
                GC gc = e.gc;
                gc.setAntialias(SWT.ON);
                // fill may be null when neither the builder nor StyleContext gave a background,
                // and then no box is drawn.
                Color boxColor = hovered ? hoverBackground : fill;
                if (boxColor != null) {
                    gc.setBackground(boxColor);
                    // Width and height lose borderWidth so the stroke stays inside the client
                    // area; the arc arguments are diameters, hence twice the radius, and a radius
                    // of 0 gives square corners.
                    gc.fillRoundRectangle(0, 0, area.width - borderWidth, area.height - borderWidth, borderRadius * 2,
                            borderRadius * 2);
                }
                if (borderWidth > 0) {
                    // A positive borderWidth needs a borderColor, since the GC does not accept a
                    // null foreground.
                    gc.setForeground(borderColor);
                    gc.setLineWidth(borderWidth);
                    gc.drawRoundRectangle(0, 0, area.width - borderWidth, area.height - borderWidth,
                            borderRadius * 2, borderRadius * 2);
                }
                // Uses the control's current foreground, so a color change on hover from the base
                // builder shows in the text too.
                gc.setForeground(control.getForeground());
                Point size = gc.textExtent(text);
                // Centred in the client area; true draws it transparently over the box.
                gc.drawText(text, (area.width - size.x) / 2, (area.height - size.y) / 2, true);
            });
            return control;
        }

        private void setHovered(boolean hovered) {
            this.hovered = hovered;
            // redraw makes the paint listener run again with the new box color.
            control.redraw();
        }
    }

    public static class ImageBuilder extends ControlBuilder<Canvas, ImageBuilder> {

        private final String imageKey;

        private int width;

        private int height;

        ImageBuilder(Canvas canvas, String imageKey) {
            super(canvas);
            this.imageKey = imageKey;
        }

        /**
         * Shows the image at this size, zoomed for the screen.
         */
        public ImageBuilder autoSize(int width, int height) {
            // Zoom is applied here; size() takes pixels as given.
            return size(ComponentUtil.applyZoom(width), ComponentUtil.applyZoom(height));
        }

        public ImageBuilder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public ImageBuilder disable() {
            // Only blocks input; the image is still drawn.
            control.setEnabled(false);
            return this;
        }

        @Override
        public Canvas build() {
            super.build();
            // The image from ImageManager is not disposed here; only the scaled copy made below
            // is.
            Image image = ImageManager.getImage(imageKey);
            // Both sizes must be positive to scale; otherwise the image keeps its own size.
            if (width > 0 && height > 0) {
                // The scaled copy is a new native image owned by this canvas and freed by the
                // dispose listener.
                Image scaled = new Image(control.getDisplay(), image.getImageData().scaledTo(width, height));
                control.addDisposeListener(e -> scaled.dispose());
                image = scaled;
            }
            control.setBackgroundImage(image);
            Rectangle bounds = image.getBounds();
            // The hints follow the image actually shown, so the canvas takes exactly its size in
            // the layout.
            gridData.widthHint = bounds.width;
            gridData.heightHint = bounds.height;
            return control;
        }
    }
}
