package com.evvania.katalon.composer.components.impl.tree;

import com.evvania.katalon.composer.components.impl.util.TreeEntityUtil;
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
        return (TestCaseEntity) entity;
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
