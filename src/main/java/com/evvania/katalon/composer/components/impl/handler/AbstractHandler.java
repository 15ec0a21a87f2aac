package com.evvania.katalon.composer.components.impl.handler;

import org.eclipse.e4.core.di.annotations.CanExecute;

/**
 * A handler of the composer: the workbench asks {@link #canExecute()} before it runs the handler's
 * {@code @Execute} method.
 */
public abstract class AbstractHandler {

    @CanExecute
    public abstract boolean canExecute();
}
