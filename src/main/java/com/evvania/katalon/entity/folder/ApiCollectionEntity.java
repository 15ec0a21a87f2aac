package com.evvania.katalon.entity.folder;

import com.evvania.katalon.core.testobject.authorization.BasicRequestAuthorization;

import java.io.File;

/**
 * A folder of the object repository that holds the requests of an API, with the OpenAPI specification it was
 * made from (a file of the project's OpenAPI specification folder).
 */
public class ApiCollectionEntity extends FolderEntity {

    /** The folder of the project that holds the OpenAPI specifications of its API collections. */
    public static final String OPENAPI_SPECIFICATION_FOLDER_NAME = "OpenAPI Specification";

    public enum CollectionType {
        OPENAPI_3_0
    }

    private CollectionType collectionType;

    private String openApiSpecFileName;

    private BasicRequestAuthorization authorization;

    public CollectionType getCollectionType() {
        return collectionType;
    }

    public String getOpenApiSpecFileName() {
        return openApiSpecFileName;
    }

    public void setOpenApiSpecFileName(String openApiSpecFileName) {
        this.openApiSpecFileName = openApiSpecFileName;
    }

    /**
     * The OpenAPI specification file the collection was made from; null when it names none.
     */
    public File getOpenApiSpecFile() {
        return openApiSpecFileName == null ? null
                : new File(new File(getProject().getFolderLocation(), OPENAPI_SPECIFICATION_FOLDER_NAME),
                        openApiSpecFileName);
    }

    /**
     * The authorization of the collection's requests; null when they send none.
     */
    public BasicRequestAuthorization getAuthorization() {
        return authorization;
    }
}
