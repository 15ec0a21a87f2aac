package com.evvania.katalon.entity.global;

import com.evvania.katalon.entity.file.FileEntity;

/**
 * An execution profile: a file under "Profiles" with the global variables a run uses.
 */
public class ExecutionProfileEntity extends FileEntity {

    public static final String FILE_EXTENSION = ".glbl";

    @Override
    public String getFileExtension() {
        return FILE_EXTENSION;
    }
}
