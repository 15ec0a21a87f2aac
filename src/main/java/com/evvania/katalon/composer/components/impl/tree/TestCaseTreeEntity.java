/*
 * Wraps a test case entity as a leaf node under a folder node, with getObject narrowed to the test
 * case type.
 */
package com.evvania.katalon.composer.components.impl.tree;

import com.evvania.katalon.entity.testcase.TestCaseEntity;

/**
 * A test case in a tree.
 */
public class TestCaseTreeEntity extends AbstractTreeEntity {

    public TestCaseTreeEntity(TestCaseEntity testCase, FolderTreeEntity parentFolderTreeEntity) {
        super(testCase, parentFolderTreeEntity);
    }

    @Override
    public TestCaseEntity getObject() {
        // The cast holds because the constructor only accepts a test case.
        return (TestCaseEntity) entity;
    }
}
