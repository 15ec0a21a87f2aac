package com.evvania.katalon.entity.testcase;

import com.evvania.katalon.entity.file.FileEntity;
import com.evvania.katalon.entity.integration.IntegratedEntity;
import com.evvania.katalon.entity.variable.VariableEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A test case: a file under "Test Cases" with its id, tag, variables and integrations; its Groovy script is kept
 * apart, under "Scripts" (see TestCaseController).
 */
public class TestCaseEntity extends FileEntity {

    public static final String FILE_EXTENSION = ".tc";

    private String testCaseGuid;

    private List<VariableEntity> variables = new ArrayList<>();

    private List<IntegratedEntity> integratedEntities = new ArrayList<>();

    private transient byte[] scriptContents;

    public void setTestCaseGuid(String testCaseGuid) {
        this.testCaseGuid = testCaseGuid;
    }

    public List<VariableEntity> getVariables() {
        return variables;
    }

    /**
     * What the test case is linked to in other products, e.g. the test cases of a test management.
     */
    public List<IntegratedEntity> getIntegratedEntities() {
        return integratedEntities;
    }

    public byte[] getScriptContents() {
        return scriptContents;
    }

    public void setScriptContents(byte[] scriptContents) {
        this.scriptContents = scriptContents;
    }

    @Override
    public String getFileExtension() {
        return FILE_EXTENSION;
    }
}
