package com.evvania.katalon.composer.mobile.execution.handler;

import com.evvania.katalon.core.webui.util.OSUtil;
import com.evvania.katalon.logging.LogUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;

/**
 * Installs what iOS testing needs on a Mac (Homebrew's Node.js, Carthage and ios-deploy, then Appium and its
 * XCUITest driver) and shows how it went.
 */
public class IosInstallDependenciesHandler {

    private static final String INSTALL_COMMAND = "brew install node carthage ios-deploy"
            + " && npm install -g appium && appium driver install xcuitest";

    public boolean canExecute() {
        return OSUtil.isMac();
    }

    public void execute(Shell shell) {
        runInstaller(shell, "Install iOS dependencies", INSTALL_COMMAND);
    }

    /**
     * Runs the command in a login shell while the cursor is busy, then shows its output.
     */
    static void runInstaller(Shell shell, String title, String command) {
        String[] result = new String[1];
        BusyIndicator.showWhile(shell.getDisplay(), () -> {
            try {
                Process process = new ProcessBuilder("/bin/bash", "-lc", command).redirectErrorStream(true).start();
                String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                result[0] = (process.waitFor() == 0 ? "Done." : "Failed.") + "\n\n" + output;
            } catch (IOException | InterruptedException e) {
                LogUtil.logError(e);
                result[0] = "Failed: " + e.getMessage();
            }
        });
        MessageDialog.openInformation(shell, title, result[0]);
    }
}
