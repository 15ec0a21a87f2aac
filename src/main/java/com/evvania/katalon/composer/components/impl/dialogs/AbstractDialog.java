package com.evvania.katalon.composer.components.impl.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog of the composer. A subclass builds its body in {@link #createDialogContainer(Composite)}; once the
 * body and the buttons exist, {@link #setInput()} fills them and {@link #registerControlModifyListeners()}
 * wires them.
 */
public abstract class AbstractDialog extends Dialog {

    private final boolean resizable;

    public AbstractDialog(Shell parentShell, boolean resizable) {
        super(parentShell);
        this.resizable = resizable;
    }

    public abstract String getDialogTitle();

    protected abstract Control createDialogContainer(Composite parent);

    protected abstract void setInput();

    protected abstract void registerControlModifyListeners();

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(getDialogTitle());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        createDialogContainer(area);
        return area;
    }

    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        setInput();
        registerControlModifyListeners();
        return contents;
    }

    @Override
    protected boolean isResizable() {
        return resizable;
    }
}
