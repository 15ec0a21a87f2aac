package com.evvania.katalon.integration.azure;

import com.evvania.katalon.entity.integration.IntegratedEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.integration.azure.exception.AzureApiException;
import com.evvania.katalon.integration.azure.model.AzureCredential;
import com.evvania.katalon.integration.azure.model.AzureTestSuiteRef;
import com.evvania.katalon.integration.azure.provider.AzureIntegrationRequest;
import com.evvania.katalon.integration.azure.setting.AzureSettingStore;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * What the Azure DevOps integration reads from a project and its test cases.
 */
public class AzureIntegrationUtil {

    /**
     * The product name of a test case's link to Azure DevOps; its "azure.testcase.ids" property lists the Azure test
     * cases.
     */
    public static final String AZURE_PRODUCT_NAME = "Azure DevOps";

    private AzureIntegrationUtil() {
    }

    public static boolean isIntegrationEnabled(String projectDir) {
        return new AzureSettingStore(projectDir).isIntegrationEnabled();
    }

    /**
     * The test case's link to Azure DevOps; null when it has none (or there is no test case).
     */
    public static IntegratedEntity getIntegratedEntity(TestCaseEntity testCase) {
        if (testCase == null) {
            return null;
        }
        return testCase.getIntegratedEntities().stream()
                .filter(entity -> AZURE_PRODUCT_NAME.equals(entity.getProductName())).findFirst().orElse(null);
    }

    /**
     * Whether the text is a whole number from 1 to the largest int.
     */
    public static boolean isPositiveInteger(String text) {
        try {
            return text != null && text.matches("\\d+") && Integer.parseInt(text) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The suites of the given test plans that hold the Azure test case.
     */
    public static List<AzureTestSuiteRef> getTestSuiteRefs(AzureCredential credential, Set<Integer> testPlanIds,
            int testCaseId) throws AzureApiException {
        return AzureIntegrationRequest.getTestSuitesByTestCase(credential, testCaseId).stream()
                .filter(suite -> testPlanIds.contains(suite.getTestPlan().getId())).collect(Collectors.toList());
    }
}
