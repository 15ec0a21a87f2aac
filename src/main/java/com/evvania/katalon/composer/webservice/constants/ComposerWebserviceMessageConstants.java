package com.evvania.katalon.composer.webservice.constants;

import com.evvania.katalon.entity.folder.ApiCollectionEntity;

public class ComposerWebserviceMessageConstants {

    /**
     * The project folder that holds the imported OpenAPI specifications; the AI testing files of a specification
     * are kept in a folder of its name under it.
     */
    public static final String OPENAPI_SPECIFICATION_FOLDER_NAME = ApiCollectionEntity.OPENAPI_SPECIFICATION_FOLDER_NAME;

    private ComposerWebserviceMessageConstants() {
    }
}
