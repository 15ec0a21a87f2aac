/*
 * Success dialog for test case generation with a single OK button. The static open stores the
 * generated count on the new dialog before calling open, because createDialogArea reads it while
 * the dialog is built. createDialogArea replaces the standard message area with a highlighted
 * result row holding an icon and the count message. Below it come a review notice and a learn-more
 * link, then a separator.
 */
package com.evvania.katalon.composer.ai.generation.dialogs;

import com.evvania.katalon.composer.ai.constants.GenAIStringConstants;
import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class GenerateTestCaseSuccessMessageDialog extends MessageDialog {
	/**
	 * Number of generated test cases shown in the result row. It is set by the static open and
	 * defaults to 0 if the constructor is used directly.
	 */
	private int numOfSuccessfullyGeneratedTestCase;
	
    public GenerateTestCaseSuccessMessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage,
            String dialogMessage, int dialogImageType, int defaultIndex, String[] dialogButtonLabels) {
        super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, defaultIndex, dialogButtonLabels);
    }

    public static int open(Shell parentShell, int numOfSuccessfullyGeneratedTestCase) {
        String title = GenAIStringConstants.TITLE_GENAI_SUCCESS_DIALOG;
        String message = ""; 
        int dialogImageType = MessageDialog.NONE;
        int defaultIndex = 0;
        String[] dialogButtonLabels = new String[] {"OK"};

        GenerateTestCaseSuccessMessageDialog dialog = new GenerateTestCaseSuccessMessageDialog(parentShell, title, null,
                message, dialogImageType, defaultIndex, dialogButtonLabels);
        dialog.numOfSuccessfullyGeneratedTestCase = numOfSuccessfullyGeneratedTestCase;
        return dialog.open();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
    	ComponentUtil.setGridLayout(parent, 1);
    	Composite wrapper = ComponentBuilder.gridContainer(parent, 1).fillHorizontal().build();
        
        // Shaded result row with two columns, the icon on the left and the message on the right.
        // INHERIT_FORCE makes both children share the row's background.
        Composite resultLineComposite = ComponentBuilder.gridContainer(wrapper, 2)
                .margin(5)
                .fillHorizontal()
                .activeBackground(ColorUtil.getColor("#E7F2EF"))
                .background(ColorUtil.themeColor(ColorUtil.getColor("#E7F2EF"), 
                        ColorUtil.getColor("#557F79")))
                .backgroundMode(SWT.INHERIT_FORCE)
                .build();
        
        // Icon scaled to 24x24 and centred vertically against the message.
        ComponentBuilder.image(resultLineComposite, "genai/complete.png")
            .autoSize(24, 24)
            .gridSpacing(0)
            .middle()
            .build();
        
        // MessageFormat fills the pattern's placeholder with the count using locale number
        // formatting, so 1200 shows as "1,200" under an English locale.
        String message = MessageFormat.format(GenAIStringConstants.MSG_GENAI_SUCCESS_TEST_CASE_ADDED,
        		numOfSuccessfullyGeneratedTestCase);
        ComponentBuilder.label(resultLineComposite)
                .activeColor(ColorUtil.themeColor(ColorUtil.getTextBlackColor(), ColorUtil.getTextWhiteColor()))
                .color(ColorUtil.getTextColor())
                .text(message)
                .middle()
                .build();
        
        Composite dialogMessageComposite = ComponentBuilder.gridContainer(wrapper, 1).fillHorizontal().margin(5).build();
        ComponentBuilder.label(dialogMessageComposite).text(GenAIStringConstants.MSG_GENAI_PLEASE_REVIEW).build();
        // Link whose visible text is MSG_LEARN_MORE and whose target is LNK_LEARN_MORE_DOCUMENT.
        ComponentBuilder.link(dialogMessageComposite)
        	.linkTo(GenAIStringConstants.MSG_LEARN_MORE, 
        			GenAIStringConstants.LNK_LEARN_MORE_DOCUMENT).build();
        

        // Separator added to parent rather than the wrapper, so it spans the full dialog width,
        // with 10 pixels above it.
        Composite separComp = ComponentBuilder.gridContainer(parent, 1).fillHorizontal().marginHorizontal(0)
        		.marginTop(10).gridHorizontalSpacing(0).build();
        ComponentBuilder.separator(separComp).build();

        return parent;
    }
}
