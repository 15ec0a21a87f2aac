package com.evvania.katalon.composer.components.impl.tree;

import com.evvania.katalon.composer.components.impl.util.TreeEntityUtil;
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
        return (TestSuiteEntity) entity;
    }

    @Override
    public String getText() {
        return getObject().getName();
    }

    @Override
    public String getObjecParentPathDir() {
        return TreeEntityUtil.getParentPath(getObject());
    }

    @Override
    public String getPropertyValue(String key) {
        return TreeEntityUtil.getPropertyValue(getObject(), key);
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    @Override
    public Object[] getChildren() {
        return new Object[0];
    }
}
