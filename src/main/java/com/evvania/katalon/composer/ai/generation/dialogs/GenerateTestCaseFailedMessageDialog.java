/*
 * Failure dialog for test case generation, offering Cancel and Back buttons. The static open
 * builds the dialog and returns the JFace return code, which is the index of the pressed button: 0
 * for Cancel, 1 for Back. createDialogArea replaces the standard message area with a custom
 * two-column layout, so the empty message and the NONE image passed to the constructor are never
 * shown.
 */
package com.evvania.katalon.composer.ai.generation.dialogs;

import com.evvania.katalon.composer.ai.constants.GenAIStringConstants;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class GenerateTestCaseFailedMessageDialog extends MessageDialog {
    public GenerateTestCaseFailedMessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage,
            String dialogMessage, int dialogImageType, int defaultIndex, String[] dialogButtonLabels) {
        super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, defaultIndex, dialogButtonLabels);
    }

    public static int open(Shell parentShell) {
        String title = GenAIStringConstants.TITLE_GENAI_FAILED_DIALOG;
        String message = ""; 
        int dialogImageType = MessageDialog.NONE;
        int defaultIndex = 0;
        String[] dialogButtonLabels = new String[] {"Cancel", "Back" };

        GenerateTestCaseFailedMessageDialog dialog = new GenerateTestCaseFailedMessageDialog(parentShell, title, null,
                message, dialogImageType, defaultIndex, dialogButtonLabels);
        return dialog.open();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
    	// Column one holds the error image and then blank spacer labels. Column two holds the
    	// failure text and the two hint lines, so the hints line up under the failure text.
    	ComponentUtil.setGridLayout(parent, 1);
    	Composite wrapper = ComponentBuilder.gridContainer(parent, 2).fillHorizontal().build();
    	// Makes every child paint with the wrapper's background.
    	wrapper.setBackgroundMode(SWT.INHERIT_FORCE);
    	ComponentBuilder.label(wrapper).image(getErrorImage()).middle().build();
    	ComponentBuilder.label(wrapper).text(GenAIStringConstants.MSG_GENAI_FAILED_TEXT).build();
    	
    	ComponentBuilder.label(wrapper).text(StringUtils.EMPTY).build();
    	// Read-only StyledText is used instead of a label so part of the text can be bold. A null
    	// caret hides the cursor.
    	StyledText backText = new StyledText(wrapper, SWT.READ_ONLY);
    	backText.setBackground(ColorUtil.getCompositeBackgroundColor());
    	backText.setEditable(false);
    	backText.setCaret(null);
    	backText.setText(GenAIStringConstants.MSG_GENAI_FAILED_GO_BACK);
    	// Bolds the 4 characters starting at offset 5 of the go-back hint. The foreground is null,
    	// so the default color is kept.
    	StyleRange styleRange = new StyleRange(5, 4, null, ColorUtil.getCompositeBackgroundColor(), SWT.BOLD);
		backText.setStyleRange(styleRange);
    	
    	ComponentBuilder.label(wrapper).text(StringUtils.EMPTY).build();
    	StyledText cancelText = new StyledText(wrapper, SWT.READ_ONLY);
    	cancelText.setBackground(ColorUtil.getCompositeBackgroundColor());
    	cancelText.setEditable(false);
    	cancelText.setCaret(null);
    	cancelText.setText(GenAIStringConstants.MSG_GENAI_FAILED_CANCEL);
    	// Bolds the 6 characters starting at offset 2 of the cancel hint.
    	styleRange = new StyleRange(2, 6, null, ColorUtil.getCompositeBackgroundColor(), SWT.BOLD);
		cancelText.setStyleRange(styleRange);

        // Horizontal separator under the content, with 15 pixels above it and 5 below.
        Composite separComp = ComponentBuilder.gridContainer(parent, 1).fillHorizontal().marginHorizontal(0).marginTop(15)
        		.marginBottom(5).gridHorizontalSpacing(0).build();
        ComponentBuilder.separator(separComp).build();

        return parent;
    }
}
