package com.evvania.katalon.console.handlers;

import com.evvania.katalon.execution.constants.ExecutionMessageConstants;
import com.evvania.katalon.execution.core.exceptions.ExecutionException;
import com.evvania.katalon.logging.LogUtil;

import jakarta.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The licence of a console run: activated before anything runs, checked while it runs, released at the end.
 * The session layer does the work; until it is part of the program no licence can be activated, so every run is
 * refused, and there is no check to end and nothing to release.
 */
@Creatable
@Singleton
public class ActivationHandler {

    /**
     * Activates the licence of this run or refuses it.
     */
    public void activate() throws ExecutionException {
        throw new ExecutionException(ExecutionMessageConstants.ACTIVATE_NO_LICENSE_SERVICE);
    }

    public void endScheduleCheckLicense() {
        LogUtil.logInfo("No licence check is running");
    }

    /**
     * Releases the licence that {@link #activate()} took; a run that took none has nothing to release.
     */
    public void deactivate() throws Exception {
        LogUtil.logInfo("No licence to release");
    }
}
