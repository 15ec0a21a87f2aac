package com.evvania.katalon.entity.repository;

import com.evvania.katalon.entity.file.FileEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A test object of the object repository: a file under "Object Repository" with the properties that find the
 * element.
 */
public class WebElementEntity extends FileEntity {

    public static final String FILE_EXTENSION = ".rs";

    private List<WebElementPropertyEntity> webElementProperties = new ArrayList<>();

    public static String getWebElementFileExtension() {
        return FILE_EXTENSION;
    }

    public List<WebElementPropertyEntity> getWebElementProperties() {
        return webElementProperties;
    }

    public void setWebElementProperties(List<WebElementPropertyEntity> webElementProperties) {
        this.webElementProperties = webElementProperties;
    }

    @Override
    public String getFileExtension() {
        return FILE_EXTENSION;
    }
}
