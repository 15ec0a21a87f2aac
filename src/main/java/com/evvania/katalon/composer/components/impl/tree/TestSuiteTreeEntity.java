/*
 * Wraps a test suite entity as a leaf node under a folder node, with getObject narrowed to the
 * test suite type.
 */
package com.evvania.katalon.composer.components.impl.tree;

import com.evvania.katalon.entity.testsuite.TestSuiteEntity;

/**
 * A test suite in a tree.
 */
public class TestSuiteTreeEntity extends AbstractTreeEntity {

    public TestSuiteTreeEntity(TestSuiteEntity testSuite, FolderTreeEntity parentFolderTreeEntity) {
        super(testSuite, parentFolderTreeEntity);
    }

    @Override
    public TestSuiteEntity getObject() {
        // The cast holds because the constructor only accepts a test suite.
        return (TestSuiteEntity) entity;
    }
}
