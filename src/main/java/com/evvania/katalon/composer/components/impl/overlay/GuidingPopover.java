/*
 * Shows one step of a guided tour as a dark popover built on Popover. It has a title marked up
 * with `<b>` and `<a>` tags, a × close control, an optional icon and an optional Next or Finish
 * button. Setters store the configuration in fields, and createContent reads title, iconPath,
 * marginLeftXButton and the button flags when it runs. The nth `<a>` in the title is wired to the
 * nth consumer in the handler list, and clicking it calls that consumer with its index. close
 * strips the mouse listeners from the title widget and then delegates to Popover.close.
 */
package com.evvania.katalon.composer.components.impl.overlay;

import com.evvania.katalon.composer.components.ComponentBundleActivator;
import com.evvania.katalon.composer.components.impl.constants.ComposerComponentsImplMessageConstants;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.components.util.FontUtil;
import com.evvania.katalon.composer.components.util.StyleContext;
import com.evvania.katalon.composer.resources.image.ImageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Step popover whose layout is fixed by the field values at the time createContent runs.
 */
public class GuidingPopover extends Popover {

    private static final Logger logger = LoggerFactory.getLogger(GuidingPopover.class);

    /**
     * When set together with useFinishButton, the Finish style and label win.
     */
    private boolean useNextButton = false;

    private boolean useFinishButton = false;

    private int numSteps;

    private int curStepIndex;

    private String title;

    /**
     * The index in this list matches the position of an `<a>` tag in the title; null leaves
     * anchors underlined but not clickable.
     */
    private List<Consumer<Integer>> onDescriptionLinkClickHandlers;

    private String iconPath;

    /**
     * Consulted only by the × control; returning false keeps the popover open.
     */
    private BeforeCloseConfirmation beforeClose;

    /**
     * Passed as the second margin value of the header grid, so changes after createContent have no
     * effect on the built header.
     */
    private int marginLeftXButton;

    private Listener onNextListener;

    /**
     * Kept so close can find and detach the link listeners added to it.
     */
    private StyledText styledTextTitle;

    public GuidingPopover(Shell parent, String title, List<Consumer<Integer>> onDescriptionLinkClickHandlers,
            Widget target, int style) {
        super(parent, target, 0, style, true);
        this.title = title;
        this.onDescriptionLinkClickHandlers = onDescriptionLinkClickHandlers;
        // Width cap used at the end of createContent, where wider content has its children's width
        // clamped to this value.
        MAX_CONTENT_WIDTH = 420;
    }

    @Override
    protected void createContent(Composite parent) {
        // The styling scope opened here is closed by StyleContext.end as the last step of this
        // method, and the background and text color are set inside it.
        StyleContext.begin();
        StyleContext.setBackground(ColorUtil.ONBOARDING_BACKGROUND_COLOR);
        StyleContext.setColor(ColorUtil.getTextWhiteColor());

        ComponentBuilder.fromGrid(parent)
        .margin(0)
        .gridVerticalSpacing(0)
        .minWidth(ComponentUtil.applyZoom(250))
        .build();
        // Forces a single column so header, icon row and button row stack vertically.
        ComponentUtil.getGridLayout(parent).numColumns = 1;

        Composite container = (Composite) ComponentBuilder.gridContainer(parent)
                .fill()
                .build();

        // A blank or null title drops the 15 px top margins, so the header takes no extra height.
        boolean hasTitle = StringUtils.isNotBlank(title);
        Composite header = (Composite) ComponentBuilder.gridContainer(container,2)
                .fillHorizontal()
                .margin(10, marginLeftXButton, hasTitle ? 15 : 0, 30)
                .build();

        Composite titleContainer = (Composite) ComponentBuilder.gridContainer(header)
                .marginTop(hasTitle ? 15 : 0)
                .marginRight(5)
                .fillHorizontal()
                .build();

        styledTextTitle = new StyledText(titleContainer, SWT.READ_ONLY | SWT.WRAP);
        applyHtmlBoldAndAnchorTags(styledTextTitle, title, onDescriptionLinkClickHandlers);
        styledTextTitle.setFont(FontUtil.H4);
        styledTextTitle.setLayoutData(
                GridDataFactory.fillDefaults().grab(true, false).align(SWT.LEFT, SWT.CENTER).create());
        styledTextTitle.setBackground(titleContainer.getBackground());
        styledTextTitle.setEditable(false);
        // Removing the caret and editing keeps the title display-only while still allowing link
        // clicks.
        styledTextTitle.setCaret(null);

        // Close control drawn as a × glyph in the header's second column.
        ComponentBuilder.canvas(header)
        .text("\u00d7")
        .background(ColorUtil.ONBOARDING_BACKGROUND_COLOR)
        .color(ColorUtil.GRAY_COLOR)
        .autoSize(20, 20)
        .font(FontUtil.H2)
        .top()
        .onClick((e) -> {
            // The return code 12 is set before the confirmation, so it stays set even when the
            // confirmation vetoes the close.
            setReturnCode(12);
            if (getBeforeClose() != null) {
                if (!getBeforeClose().call()) {
                    return;
                }
            }
            close();
        })
        .build();

        // Either flag adds the button row; the icon margin below also depends on it.
        boolean isContainActionButton = useNextButton || useFinishButton;
        boolean hasIcon = StringUtils.isNotBlank(iconPath);
        if (hasIcon) {
            Composite iconContainer = (Composite) ComponentBuilder.gridContainer(container).fillHorizontal().build();

            // The third margin value is 10 when a button row follows and 20 when the icon is the
            // last row.
            ComponentUtil.setMargin(iconContainer, 0, 30, isContainActionButton ? 10 : 20, 30);

            Composite iconLeftContainer = (Composite) ComponentBuilder.gridContainer(iconContainer).left().build();

            Image swtImage = ImageManager.getImage(iconPath);
            // An icon path that ImageManager cannot resolve leaves an empty container rather than
            // failing.
            if (swtImage != null) {
                ComponentBuilder.image(iconLeftContainer, iconPath).autoSize(48, 48).build();
            }
        }

        if (isContainActionButton) {
            Composite buttonContainer = (Composite) ComponentBuilder.gridContainer(container).fillHorizontal().build();
            ComponentUtil.setMargin(buttonContainer, 0, 15, 20, 30);

            // useFinishButton picks the inverted white/black Finish style; otherwise the button
            // blends with the onboarding background and reads Next.
            Color backgroundColor = useFinishButton ? ColorUtil.WHITE_COLOR
                    : ColorUtil.ONBOARDING_BACKGROUND_COLOR;
            Color textColor = useFinishButton ? ColorUtil.BLACK_COLOR : ColorUtil.WHITE_COLOR;
            Color hoverButtonColor = useFinishButton ? ColorUtil.GRAY_BADGE_HOVER_COLOR
                    : ColorUtil.ONBOARDING_BACKGROUND_COLOR_HOVER;
            String text = useFinishButton ? ComposerComponentsImplMessageConstants.POPOVER_FINISH
                    : ComposerComponentsImplMessageConstants.POPOVER_NEXT;
            ComponentBuilder.canvas(buttonContainer)
            .text(text)
            .background(backgroundColor)
            .font(FontUtil.H4)
            .hoverBackground(hoverButtonColor)
            .borderRadius(5)
            .borderColor(ColorUtil.WHITE_COLOR)
            .color(textColor)
            .borderWidth(1)
            .autoSize(70, 25)
            .left()
            .noFillHorizontal()
            .onClick((e) -> {
                // The next listener runs first, then the return code 0 is set and the popover
                // closes; beforeClose is not consulted on this path.
                onClickNextHandleEvent();
                setReturnCode(0);
                close();
            })
            .build();
        }

        // Packing measures the natural size. For example, a measured width of 500 is clamped to
        // 420, a width of 300 in dark theme is pinned to 300, and otherwise no width is set.
        container.pack();
        Point size = container.getSize();
        if (size.x > MAX_CONTENT_WIDTH) {
            ComponentUtil.setChildrenWidth(container, MAX_CONTENT_WIDTH);
        } else if (ComponentBundleActivator.isDarkTheme(Display.getCurrent())) {
            ComponentUtil.setChildrenWidth(container, size.x);
        }
        StyleContext.end();
    }

    private void onClickNextHandleEvent() {
        // Handle the Next button click event
        if (onNextListener != null) {
            // The listener receives a null event, so implementations must not read fields from it.
            onNextListener.handleEvent(null);
        }
    }

    public int getNumSteps() {
        return numSteps;
    }

    public void setNumSteps(int numSteps) {
        this.numSteps = numSteps;
    }

    public int getCurStepIndex() {
        return curStepIndex;
    }

    public void setCurStepIndex(int curStepIndex) {
        this.curStepIndex = curStepIndex;
    }

    public boolean isUseNextButton() {
        return useNextButton;
    }

    public void setUseNextButton(boolean useNextButton) {
        this.useNextButton = useNextButton;
    }

    public void setUseFinishButton(boolean useFinishButton) {
        this.useFinishButton = useFinishButton;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Hook that can veto a close from the × control; true allows the close.
     */
    public static interface BeforeCloseConfirmation {
        public boolean call();
    }

    public BeforeCloseConfirmation getBeforeClose() {
        return beforeClose;
    }

    public void setBeforeClose(BeforeCloseConfirmation beforeClose) {
        this.beforeClose = beforeClose;
    }

    public int getMarginLeftXButton() {
        return marginLeftXButton;
    }

    public void setMarginLeftXButton(int marginLeftXButton) {
        this.marginLeftXButton = marginLeftXButton;
    }
    
    public void setIconPath(String iconPath) {
    	this.iconPath = iconPath;
    }
    
    public String getIconPath() {
    	return iconPath;
    }

    public Listener getOnNextListener() {
        return onNextListener;
    }

    public void setOnNextListener(Listener onNextListener) {
        this.onNextListener = onNextListener;
    }

    /**
     * Parses a flat, non-nested subset of markup into plain text plus style ranges. For example,
     * "Open <a>Docs</a> or <b>skip</b>" becomes "Open Docs or skip", with white [0,5), underlined
     * link 0 at [5,9), white [9,13) and bold [13,17).
     */
    private void applyHtmlBoldAndAnchorTags(StyledText styledText, String htmlText, List<Consumer<Integer>> handlers) {
        if (htmlText == null || styledText == null) {
            return;
        }

        Display display = Display.getCurrent();
        Color whiteColor = display.getSystemColor(SWT.COLOR_WHITE);

        StringBuilder plainText = new StringBuilder();
        List<StyleRange> styleRanges = new ArrayList<>();
        List<int[]> linkRanges = new ArrayList<>();
        List<Integer> linkHandlerIndices = new ArrayList<>();

        int htmlIndex = 0;
        int plainTextIndex = 0;
        int anchorIndex = 0;

        // Each pass handles the earliest of `<b>` or `<a>`; text before it is emitted as plain
        // white text.
        while (htmlIndex < htmlText.length()) {
            int boldOpenIndex = htmlText.indexOf("<b>", htmlIndex);
            int anchorOpenIndex = htmlText.indexOf("<a>", htmlIndex);
            int nextTagIndex;
            boolean isBold;

            if (boldOpenIndex == -1 && anchorOpenIndex == -1) {
                nextTagIndex = -1;
                isBold = false;
            } else if (boldOpenIndex == -1) {
                nextTagIndex = anchorOpenIndex;
                isBold = false;
            } else if (anchorOpenIndex == -1) {
                nextTagIndex = boldOpenIndex;
                isBold = true;
            } else {
                // Both indices cannot be equal here because the tags differ, so the comparison
                // only picks the earlier one.
                isBold = boldOpenIndex <= anchorOpenIndex;
                nextTagIndex = isBold ? boldOpenIndex : anchorOpenIndex;
            }

            // With no tags left, the rest of the input is appended and the loop ends.
            if (nextTagIndex == -1) {
                String remainingText = htmlText.substring(htmlIndex);
                if (!remainingText.isEmpty()) {
                    StyleRange range = new StyleRange();
                    range.start = plainTextIndex;
                    range.length = remainingText.length();
                    range.foreground = whiteColor;
                    styleRanges.add(range);
                    plainText.append(remainingText);
                    plainTextIndex += remainingText.length();
                }
                break;
            }

            String beforeTag = htmlText.substring(htmlIndex, nextTagIndex);
            if (!beforeTag.isEmpty()) {
                StyleRange range = new StyleRange();
                range.start = plainTextIndex;
                range.length = beforeTag.length();
                range.foreground = whiteColor;
                styleRanges.add(range);
                plainText.append(beforeTag);
                plainTextIndex += beforeTag.length();
            }

            if (isBold) {
                // The offset 3 skips the `<b>` opener; the search for the closer starts just after
                // it.
                int boldCloseIndex = htmlText.indexOf("</b>", nextTagIndex + 3);
                if (boldCloseIndex == -1) {
                    // An unclosed `<b>` makes the remaining input, including the literal tag,
                    // plain text, and parsing stops there.
                    String remainingText = htmlText.substring(nextTagIndex);
                    StyleRange range = new StyleRange();
                    range.start = plainTextIndex;
                    range.length = remainingText.length();
                    range.foreground = whiteColor;
                    styleRanges.add(range);
                    plainText.append(remainingText);
                    break;
                }

                // Any tag inside the bold span is kept as literal characters, because tags do not
                // nest.
                String boldText = htmlText.substring(nextTagIndex + 3, boldCloseIndex);
                StyleRange range = new StyleRange();
                range.start = plainTextIndex;
                range.length = boldText.length();
                range.fontStyle = SWT.BOLD;
                range.foreground = whiteColor;
                styleRanges.add(range);
                plainText.append(boldText);
                plainTextIndex += boldText.length();
                // Skips the four characters of `</b>`.
                htmlIndex = boldCloseIndex + 4;
            } else {
                int anchorCloseIndex = htmlText.indexOf("</a>", nextTagIndex + 3);
                if (anchorCloseIndex == -1) {
                    // An unclosed `<a>` is treated like an unclosed `<b>`: the rest is shown
                    // literally and no link is created.
                    String remainingText = htmlText.substring(nextTagIndex);
                    StyleRange range = new StyleRange();
                    range.start = plainTextIndex;
                    range.length = remainingText.length();
                    range.foreground = whiteColor;
                    styleRanges.add(range);
                    plainText.append(remainingText);
                    break;
                }

                String anchorText = htmlText.substring(nextTagIndex + 3, anchorCloseIndex);
                StyleRange range = new StyleRange();
                range.start = plainTextIndex;
                range.length = anchorText.length();
                range.foreground = whiteColor;
                range.underline = true;
                range.underlineStyle = SWT.UNDERLINE_SINGLE;
                styleRanges.add(range);

                // anchorIndex counts every anchor, including those without a handler, so the nth
                // anchor always maps to handlers[n]; anchors beyond the list are styled but not
                // registered as links.
                if (handlers != null && anchorIndex < handlers.size()) {
                    linkRanges.add(new int[] { plainTextIndex, anchorText.length() });
                    linkHandlerIndices.add(anchorIndex);
                }
                anchorIndex++;

                plainText.append(anchorText);
                plainTextIndex += anchorText.length();
                htmlIndex = anchorCloseIndex + 4;
            }
        }

        // The text is set before the ranges because each range refers to offsets in this new text.
        styledText.setText(plainText.toString());
        for (StyleRange range : styleRanges) {
            styledText.setStyleRange(range);
        }

        // Mouse listeners are added only when at least one anchor has a handler.
        if (!linkRanges.isEmpty()) {
            Cursor handCursor = display.getSystemCursor(SWT.CURSOR_HAND);
            Cursor arrowCursor = display.getSystemCursor(SWT.CURSOR_ARROW);

            styledText.addMouseListener(new MouseAdapter() {
                public void mouseDown(MouseEvent e) {
                    // A negative offset means the click was not over a character.
                    int offset = getOffsetAtPoint(styledText, e.x, e.y);
                    if (offset < 0) {
                        return;
                    }

                    Integer handlerIndex = getHandlerIndexForOffset(linkRanges, linkHandlerIndices, offset);
                    if (handlerIndex != null && handlers != null && handlerIndex < handlers.size()) {
                        try {
                            // Each handler receives its own index, so one consumer can serve
                            // several links.
                            handlers.get(handlerIndex).accept(handlerIndex);
                        } catch (Exception ex) {
                            // Handler failures are logged instead of propagating out of the SWT
                            // mouse event.
                            logger.warn("Failed to invoke link handler at index: " + handlerIndex, ex);
                        }
                    }
                }
            });

            // The cursor is recomputed on every move: a hand over a registered link and an arrow
            // elsewhere.
            styledText.addMouseMoveListener(e -> {
                int offset = getOffsetAtPoint(styledText, e.x, e.y);
                boolean isOverLink = offset >= 0 && getHandlerIndexForOffset(linkRanges, linkHandlerIndices, offset) != null;
                styledText.setCursor(isOverLink ? handCursor : arrowCursor);
            });
        }
    }

    /**
     * Linear scan with start inclusive and end exclusive; for example, the range {5, 4} matches
     * offsets 5 to 8, and null means no link covers the offset.
     */
    private static Integer getHandlerIndexForOffset(List<int[]> linkRanges, List<Integer> linkHandlerIndices, int offset) {
        for (int i = 0; i < linkRanges.size(); i++) {
            int start = linkRanges.get(i)[0];
            int length = linkRanges.get(i)[1];
            if (offset >= start && offset < start + length) {
                return linkHandlerIndices.get(i);
            }
        }
        return null;
    }

    /**
     * Gets the offset at a point, returning -1 if the point is invalid.
     */
    private static int getOffsetAtPoint(StyledText st, int x, int y) {
        try {
            // StyledText.getOffsetAtPoint throws IllegalArgumentException for points not over a
            // character, which this turns into the -1 sentinel the callers check.
            return st.getOffsetAtPoint(new Point(x, y));
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    @Override
    public void close() {
        // Clean up listeners before disposing widgets
        if (styledTextTitle != null && !styledTextTitle.isDisposed()) {
            // Removes every typed MouseDown and MouseMove listener on the title, not only those
            // added by applyHtmlBoldAndAnchorTags; toList copies them first so removal does not
            // disturb the iteration.
            for (MouseListener listener : styledTextTitle.getTypedListeners(SWT.MouseDown, MouseListener.class).toList()) {
                logger.info("Removing MouseListener: " + listener);
                styledTextTitle.removeMouseListener(listener);
            }
            for (MouseMoveListener listener : styledTextTitle.getTypedListeners(SWT.MouseMove, MouseMoveListener.class).toList()) {
                logger.info("Removing MouseMoveListener: " + listener);
                styledTextTitle.removeMouseMoveListener(listener);
            }
        }
        // The parent close runs only after the listeners are detached, while the title widget
        // still exists.
        super.close();
    }
}
