package com.evvania.katalon.composer.webservice.parts;

import com.evvania.katalon.composer.webservice.view.ApiCollectionGenerateTestUI;
import com.evvania.katalon.controller.FolderController;
import com.evvania.katalon.entity.folder.ApiCollectionEntity;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;

/**
 * The editor of an API collection of the current project: a tab folder holding the collection's tabs. The
 * collection is the folder whose location the part's persisted state names under {@link #COLLECTION_LOCATION}.
 */
public class ApiCollectionPart {

    public static final String COLLECTION_LOCATION = "collectionLocation";

    @PostConstruct
    public void createControls(Composite parent, MPart mpart) throws IOException {
        ApiCollectionEntity apiCollection = (ApiCollectionEntity) FolderController.getInstance()
                .getFolder(mpart.getPersistedState().get(COLLECTION_LOCATION));
        mpart.setLabel(apiCollection.getName());
        CTabFolder tabFolder = new CTabFolder(parent, SWT.BOTTOM);
        File specFile = apiCollection.getOpenApiSpecFile();
        new ApiCollectionGenerateTestUI(tabFolder, apiCollection, specFile != null ? specFile.getPath() : null)
                .registerButtonListener();
        tabFolder.setSelection(0);
    }
}
