/*
 * Builds the generative AI service on demand for Eclipse 4 dependency injection and stores it in
 * the application context.
 */
package com.evvania.katalon.ai.context;

import com.evvania.katalon.ai.core.services.IGenAIService;
import com.evvania.katalon.ai.services.GenAIService;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;

public class GenAIServiceContextFunction extends ContextFunction {

	@Override
    public Object compute(IEclipseContext context, String contextKey) {
    	// The service is created by injection, so its dependencies are filled from the context
    	// that asked for it.
    	GenAIService controller = ContextInjectionFactory.make(GenAIService.class, context);
    	MApplication app = context.get(MApplication.class);
    	IEclipseContext appCtx = app.getContext();
    	// After this, lookups of IGenAIService in the application context return this same
    	// instance.
    	appCtx.set(IGenAIService.class, controller);
    	return controller;
    }
}
