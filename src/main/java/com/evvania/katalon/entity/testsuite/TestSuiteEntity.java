package com.evvania.katalon.entity.testsuite;

import com.evvania.katalon.entity.file.FileEntity;

/**
 * A test suite: a file that lists the ids of its test cases, one a line.
 */
public class TestSuiteEntity extends FileEntity {

    public static final String FILE_EXTENSION = ".ts";

    @Override
    public String getFileExtension() {
        return FILE_EXTENSION;
    }
}
