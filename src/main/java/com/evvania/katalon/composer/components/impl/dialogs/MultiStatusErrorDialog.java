/*
 * Shows an error dialog whose body holds the message, the reason and a read-only box of details,
 * with OK and Details buttons. AbstractDialog's createContents builds the body and the button bar
 * first, then calls setInput and then registerControlModifyListeners, so both can rely on
 * txtDetails and btnDetails being set. The Details button flips the box's visibility and its own
 * label, and each flip repacks the shell to fit.
 */
package com.evvania.katalon.composer.components.impl.dialogs;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.evvania.katalon.composer.components.util.ComponentUtil;

/**
 * Shows an error: its message, its reason, and details that the Details button shows and hides.
 */
public class MultiStatusErrorDialog extends AbstractDialog {

    private final String message;

    /**
     * May be null; it is then shown as an empty text after the "Reason: " prefix.
     */
    private final String reason;

    private final String details;

    private Button btnDetails;

    private Text txtDetails;

    public MultiStatusErrorDialog(Shell parentShell, String message, String reason, String details) {
        super(parentShell, true);
        this.message = message;
        this.reason = reason;
        this.details = details;
    }

    /**
     * Opens the dialog over the active shell, with the stack trace of the error as details.
     */
    public static int showErrorDialog(Throwable error, String message, String reason) {
        StringWriter trace = new StringWriter();
        // The whole stack trace, causes included, becomes the text of the details box.
        error.printStackTrace(new PrintWriter(trace));
        // Display.getCurrent() is null off the UI thread, so this must be called on it; the active
        // shell may be null, which leaves the dialog without a parent.
        Shell shell = Display.getCurrent().getActiveShell();
        // open() blocks until the dialog closes and returns the id of the button that closed it.
        return new MultiStatusErrorDialog(shell, message, reason, trace.toString()).open();
    }

    @Override
    public String getDialogTitle() {
        return "Error";
    }

    @Override
    protected Control createDialogContainer(Composite parent) {
        Label lblMessage = new Label(parent, SWT.WRAP);
        lblMessage.setText(message);
        lblMessage.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        Label lblReason = new Label(parent, SWT.WRAP);
        lblReason.setText("Reason: " + (reason == null ? "" : reason));
        lblReason.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        txtDetails = new Text(parent, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData detailsData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Zoomed hints of 500 by 200 pixels, and grabbing in both directions makes the box take
        // any extra room when the resizable dialog grows.
        detailsData.widthHint = ComponentUtil.applyZoom(500);
        detailsData.heightHint = ComponentUtil.applyZoom(200);
        txtDetails.setLayoutData(detailsData);
        return parent;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        btnDetails = createButton(parent, IDialogConstants.DETAILS_ID, IDialogConstants.SHOW_DETAILS_LABEL, false);
    }

    @Override
    protected void setInput() {
        // The box is hidden before the pack, so the shell first opens at the size computed for the
        // hidden state.
        txtDetails.setText(details == null ? "" : details);
        ComponentUtil.hide(txtDetails);
        getShell().pack();
    }

    @Override
    protected void registerControlModifyListeners() {
        btnDetails.addListener(SWT.Selection, e -> {
            // Visibility is read from the box itself, so each click toggles from whatever state it
            // is in.
            boolean show = !txtDetails.isVisible();
            ComponentUtil.setVisible(txtDetails, show);
            btnDetails.setText(show ? IDialogConstants.HIDE_DETAILS_LABEL : IDialogConstants.SHOW_DETAILS_LABEL);
            getShell().pack();
        });
    }
}
