/*
 * Shows a dialog where the user picks the file path a screenshot is saved to. It reports whether
 * that path is free, clashes with an existing file, or lies in a folder that cannot be written.
 * The caller passes the starting path to setFilePath, which also keeps it as the path to fall back
 * on, and setInput shows the starting success state. Each edit of the path field checks the path
 * again and switches between a lone OK button and the Keep Both, Replace and Stop buttons. Every
 * button closes with return code 0, and the caller then reads the chosen path with getFilePath.
 */
package com.evvania.katalon.composer.mobile.objectspy.dialog;

import com.evvania.katalon.composer.components.impl.dialogs.AbstractDialog;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.components.util.ComponentUtil;
import com.evvania.katalon.composer.mobile.objectspy.constant.ComposerMobileObjectspyMessageConstants;
import com.evvania.katalon.constants.GlobalMessageConstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SaveScreenshotDialog extends AbstractDialog {
    
    private Link lnkStatus;
    
    private Button btnKeepBoth;
    
    private Button btnReplace;

    private Button btnOk;
    
    private Button btnStop;

    private Text txtProjectFile;

    /**
     * Off Windows every width is larger; the button width goes to autoSizeSM, and the other two
     * size the container, the status link and the path field.
     */
    private int DEFAULT_BUTTON_WIDTH = SystemUtils.IS_OS_WINDOWS ? 70 : 110;

    private int DEFAULT_DIALOG_WIDTH = SystemUtils.IS_OS_WINDOWS ? 500 : 550;

    private int DEFAULT_TEXT_WIDTH = SystemUtils.IS_OS_WINDOWS ? 400 : 450;

    /**
     * Path handed back to the caller; the change handler copies the field into it on every edit,
     * and the OK, Keep Both and Stop handlers rewrite it.
     */
    private String filePath = "";
    
    /**
     * Starting path from setFilePath; Stop restores it, and a typed path that contains it is not
     * treated as a clash.
     */
    private String tempfilePath = "";
    
    /**
     * Starts as the starting path and becomes the full path built by Browse; handleKeepBothFile
     * uses it when filePath is blank.
     */
    private String lastDirectoryPath = "";
    
    private static final String[] FILTER_FILE_NAME = { "Portable Network Graphic file (PNG) (*.PNG)" };
    
    private static final String[] FILTER_EXTENSION = { "*.PNG" };
    
    public SaveScreenshotDialog() {
        this(new Shell());
    }

    public SaveScreenshotDialog(Shell parentShell) {
        super(parentShell, false);
    }

    public String getDialogTitle() {
        return "Information";
    }

    @Override
    protected Control createDialogContainer(Composite parent) {
        Composite container = (Composite) ComponentBuilder.gridContainer(parent, 3)
                .width(DEFAULT_DIALOG_WIDTH)
                .margin(5)
                .build();

        lnkStatus = (Link) ComponentBuilder.link(container, SWT.WRAP)
                .width(DEFAULT_DIALOG_WIDTH)
                .colSpan(3)
                .fillHorizontal()
                .minHeight(100)
                .build();

        ComponentBuilder.label(container)
                .text("File Path")
                .noFillHorizontal()
                .build();

        txtProjectFile = (Text) ComponentBuilder.text(container, SWT.BORDER)
                .width(DEFAULT_TEXT_WIDTH)
                .text(filePath)
                .fillHorizontal()
                .onChange(e -> {
                    // The field is read into filePath first, so every later check and button
                    // handler sees the typed path.
                    filePath = txtProjectFile.getText();
                    File checkFileExists = new File(filePath);
                    // An unwritable folder takes priority over a clash: the error shows and OK is
                    // disabled, and the other buttons keep their state.
                    if(!checkFolderPermission(checkFileExists)) {
                        updateStatusAndButtons(ComposerMobileObjectspyMessageConstants.MSG_TAKE_SCREENSHOT_PERMISSION, true);
                    } else {
                        // No clash when the path is not an existing file or contains the starting
                        // path, so the starting path itself shows the success state.
                        if (!checkFileExists.isFile() || !checkFileExists.exists() || filePath.contains(tempfilePath)) {
                            updateStatusAndButtons(ComposerMobileObjectspyMessageConstants.MSG_TAKE_SCREENSHOT_SUCCESS, false);
                        } else {
                            // For "a.png" the message gets "a" and "png". A name without a dot
                            // gives one part, and then the status and buttons stay as they were.
                            String[] file = checkFileExists.getName().split("\\.");
                            if (file.length > 1) {
                                updateStatusAndButtons(MessageFormat.format(ComposerMobileObjectspyMessageConstants.MSG_TAKE_SCREENSHOT_ERROR, file[0], file[1].trim()), true);
                            }
                        }
                    }
                })
                .build();

        ComponentBuilder.button(container)
                .text("Browse...")
                .autoSizeSM(DEFAULT_BUTTON_WIDTH)
                .right()
                .noFillHorizontal()
                .onClick(e -> {
                    DirectoryDialog directoryDialog = new DirectoryDialog(getShell());
                    String fileName = "screenshot.png";
                    // open returns the chosen folder, or null when the user cancels; isBlank
                    // treats null as nothing to do.
                    String path = directoryDialog.open();
                    if (!StringUtils.isBlank(path)) {
                        // The name is always screenshot.png inside the chosen folder, so the
                        // folder /tmp gives /tmp/screenshot.png.
                        File file = new File(path, fileName);
                        filePath = file.getPath();
                        lastDirectoryPath = file.getPath();
                        // Setting the field lets the change handler check the new path, the same
                        // as typing.
                        txtProjectFile.setText(filePath);
                    }
                })
                .build();

        Composite buttonBar = (Composite) ComponentBuilder.gridContainer(container, 3)
                .marginTop(30)
                .colSpan(3)
                .fillHorizontal()
                .right()
                .gridHorizontalSpacing(0)
                .build();

        btnOk = (Button) ComponentBuilder.button(buttonBar).text(GlobalMessageConstants.OK)
                .autoSizeSM(DEFAULT_BUTTON_WIDTH)
                .right()
                .onClick(e -> {
                    // A blank field falls back to the last directory path. Otherwise ".png" is
                    // added when the name has no extension; when that names an existing file, it
                    // is put in the field, which shows the conflict buttons, and the dialog stays.
                    if(StringUtils.isBlank(txtProjectFile.getText())) {
                        handleKeepBothFile();
                    } else {
                        updateFilePath();
                        // filePath differs from the field only when updateFilePath added ".png".
                        // For example, if "shot" is typed and shot.png exists, "shot.png" is put
                        // in the field and the dialog stays open.
                        if (!filePath.equals(txtProjectFile.getText()) && new File(filePath).exists()) {
                            txtProjectFile.setText(filePath);
                            return;
                        }
                    }
                    returnCodeAndCloseDialog();
                })
                .build();
        
        btnKeepBoth = (Button) ComponentBuilder.button(buttonBar)
                .text(ComposerMobileObjectspyMessageConstants.BTN_KEEP_BOTH)
                .marginRight(5)
                .autoSizeSM(DEFAULT_BUTTON_WIDTH)
                .right()
                .onClick(e -> {
                    handleKeepBothFile();
                    returnCodeAndCloseDialog();
                })
                .build();
        
        btnStop = (Button) ComponentBuilder.button(buttonBar)
                .text("Stop")
                .marginRight(5)
                .autoSizeSM(DEFAULT_BUTTON_WIDTH)
                .right()
                .onClick(e -> {
                    // Stop drops any edit and hands the caller the starting path.
                    filePath = tempfilePath;
                    setReturnCode(0);
                    close();
                })
                .build();
        
        btnReplace = (Button) ComponentBuilder.button(buttonBar)
                .text(ComposerMobileObjectspyMessageConstants.BTN_REPLACE)
                .autoSizeSM(DEFAULT_BUTTON_WIDTH)
                .right()
                .onClick(e -> {
                    // Replace leaves filePath as typed, so it points at the existing file.
                    returnCodeAndCloseDialog();
                })
                .build();
        
        return container;
    }
    
    private void returnCodeAndCloseDialog() {
        setReturnCode(0);
        close();
    }

    /**
     * Only the word "permission" in the message tells a folder error from a clash. Only the
     * success branch enables OK again after a folder error.
     */
    private void updateStatusAndButtons(String message, boolean isError) {
        if (isError) {
            if(message.contains("permission")) {
                ComponentUtil.showError(lnkStatus, message, true);
                ComponentUtil.disableButton(btnOk);
            } else {
                ComponentUtil.showError(lnkStatus, message, true);
                ComponentUtil.show(btnKeepBoth);
                ComponentUtil.show(btnReplace);
                ComponentUtil.show(btnStop);
                ComponentUtil.hide(btnOk);
            }
        } else {
            ComponentUtil.showSuccess(lnkStatus, message, true);
            ComponentUtil.hide(btnKeepBoth);
            ComponentUtil.hide(btnReplace);
            ComponentUtil.hide(btnStop);
            ComponentUtil.show(btnOk);
            ComponentUtil.enableButton(btnOk);
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
        this.tempfilePath = filePath;
        this.lastDirectoryPath = filePath;
    }

    /**
     * Starts in the success state, then packs the shell to fit its controls.
     */
    protected void setInput() {
        updateStatusAndButtons(ComposerMobileObjectspyMessageConstants.MSG_TAKE_SCREENSHOT_SUCCESS, false);
        getShell().pack();
    }

    protected void registerControlModifyListeners() {}

    @Override
    protected void createButtonsForButtonBar(Composite parent) {}
    
    /**
     * With no standard buttons and a null bar, the only buttons are those in buttonBar inside the
     * container.
     */
    protected Control createButtonBar(Composite parent) {
        return null;
    }
    
    /**
     * An unchanged initial path is kept as is. Otherwise " copy" is inserted before every
     * occurrence of the file's extension, then a number. For example "a.png" becomes "a copy.png",
     * then "a copy(2).png", then "a copy(3).png", and "a.PNG" becomes "a copy.PNG".
     */
    public void handleKeepBothFile () {
        if(StringUtils.isBlank(filePath)) {
            filePath = lastDirectoryPath;
        }
        // A path still equal to the starting one is not renamed.
        if (filePath.equals(tempfilePath)) {
            return;
        }
        // getExtension keeps the case as written, so the replace calls below match "PNG" or "png"
        // exactly as in the path.
        String extension = "." + FilenameUtils.getExtension(filePath);
        if (new File(filePath).exists()) {
            filePath = filePath.replace(extension, " copy" + extension);
        }
        if (new File(filePath).exists()) {
            // Number the copy "(2)", "(3)", ... until the name is free
            filePath = filePath.replace(extension, "(2)" + extension);
            int n = 2;
            while (true) {
                File checkFileExists = new File(filePath);
                if (!checkFileExists.exists()) {
                    break;
                }
                // For example, if "a copy(2).png" is taken it becomes "a copy(3).png"; the loop
                // stops at the first name that does not exist.
                filePath = filePath.replace("(" + n + ")", "(" + (n+1) + ")");
                n += 1;
            }
        }
    }
    
    /**
     * Relative paths are never checked and always count as writable. For a file the parent folder
     * is checked, so /tmp/x.png checks /tmp. Files.isWritable is also false when the folder does
     * not exist.
     */
    public boolean checkFolderPermission (File file) {
        if (file.isAbsolute()) {
            Path path;
            if (!file.isDirectory()) {
                path = Paths.get(file.getParentFile().getPath());
            } else {
                path = Paths.get(file.getPath());
            }
            if (!Files.isWritable(path)) {
                return false;
            }
        }
        return true;
    }
    
    public void updateFilePath () {
        filePath = txtProjectFile.getText();
        File file = new File(filePath);
        // split drops trailing empty parts, so "shot" gives one part and becomes "shot.png", while
        // "shot.jpg" keeps its own extension.
        String[] fileName = file.getName().split("\\.");
        if(fileName.length < 2) {
            filePath = filePath + ".png";
        }
    }
}
