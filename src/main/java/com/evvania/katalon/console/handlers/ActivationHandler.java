package com.evvania.katalon.console.handlers;

import com.evvania.katalon.console.entity.ConsoleLauncherEntity;
import com.evvania.katalon.execution.constants.ExecutionMessageConstants;
import com.evvania.katalon.execution.core.exceptions.ExecutionException;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.session.core.model.exception.SessionException;
import com.evvania.katalon.session.core.services.ISessionManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.text.MessageFormat;

import joptsimple.OptionSet;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The licence of a console run: activated with the run's -apiKey before anything runs, checked while it runs,
 * released at the end, all through the session manager.
 */
@Creatable
@Singleton
public class ActivationHandler {

    @Inject
    private ISessionManager sessionManager;

    /**
     * Activates the licence of this run or refuses it, then checks it every 30 seconds until the run ends.
     */
    public void activate() throws ExecutionException {
        OptionSet options = ArgumentOptionsHandler.getInstance().getOptions();
        Object apiKey = options == null ? null : options.valueOf(ConsoleLauncherEntity.API_KEY_OPTION);
        if (apiKey == null || StringUtils.isBlank(apiKey.toString())) {
            throw new ExecutionException(ExecutionMessageConstants.ACTIVATE_MISSING_API_KEY);
        }
        try {
            sessionManager.activateWithApiKey(apiKey.toString(), null);
        } catch (SessionException e) {
            throw new ExecutionException(MessageFormat.format(ExecutionMessageConstants.ACTIVATE_REFUSED, e.getMessage()));
        }
        if (!sessionManager.isActivated()) {
            throw new ExecutionException(MessageFormat.format(ExecutionMessageConstants.ACTIVATE_REFUSED,
                    "no valid licence for the console"));
        }
        sessionManager.startScheduleCheckingLicense(
                () -> LogUtil.printErrorLine(MessageFormat.format(ExecutionMessageConstants.ACTIVATE_REFUSED,
                        "the licence is no longer valid")),
                () -> {
                    try {
                        sessionManager.reactivation();
                    } catch (SessionException e) {
                        LogUtil.printAndLogError(e);
                    }
                });
    }

    public void endScheduleCheckLicense() {
        sessionManager.endScheduleCheckingLicense();
    }

    /**
     * Releases the licence that {@link #activate()} took; a run that took none has nothing to release.
     */
    public void deactivate() throws Exception {
        sessionManager.deactivate();
    }
}
