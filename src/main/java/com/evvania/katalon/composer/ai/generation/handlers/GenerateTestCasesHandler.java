package com.evvania.katalon.composer.ai.generation.handlers;

import com.evvania.katalon.api.ApiServiceManager;
import com.evvania.katalon.composer.ai.generation.view.GenerateTestCasesView;
import com.evvania.katalon.composer.components.impl.tree.FolderTreeEntity;
import com.evvania.katalon.composer.components.log.LoggerSingleton;
import com.evvania.katalon.entity.folder.ApiCollectionEntity;

import jakarta.inject.Named;

import java.io.File;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the wizard that generates test cases with AI for the requests of the selected API collection, from the
 * OpenAPI specification it was made from.
 */
public class GenerateTestCasesHandler {

    @CanExecute
    public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) Object selection) {
        if (!(selection instanceof FolderTreeEntity folder)
                || !(folder.getObject() instanceof ApiCollectionEntity apiCollection)) {
            return false;
        }
        File specification = apiCollection.getOpenApiSpecFile();
        return specification != null && specification.isFile();
    }

    /**
     * Routes the generation to the user's configured servers first; the wizard's return code is the result.
     */
    @Execute
    public int execute(Shell shell, @Named(IServiceConstants.ACTIVE_SELECTION) FolderTreeEntity selection) {
        try {
            ApiServiceManager.getInstance().fetch();
        } catch (Exception e) {
            LoggerSingleton.logError(e);
        }
        GenerateTestCasesView wizard = new GenerateTestCasesView(shell,
                ((ApiCollectionEntity) selection.getObject()).getOpenApiSpecFile());
        wizard.setInput(new Object[] { selection });
        return wizard.open();
    }
}
