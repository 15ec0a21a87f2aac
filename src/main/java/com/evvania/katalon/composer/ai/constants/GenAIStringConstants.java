package com.evvania.katalon.composer.ai.constants;

/**
 * Texts of the dialogs that end the AI test generation wizard.
 */
public class GenAIStringConstants {

    public static final String TITLE_GENAI_FAILED_DIALOG = "Cannot add test cases";

    public static final String MSG_GENAI_FAILED_TEXT = "The selected test cases could not be added to the project.";

    /** "Back" (characters 5 to 8) is shown in bold. */
    public static final String MSG_GENAI_FAILED_GO_BACK = "\u2022 Go Back to the generated test cases and add them again.";

    /** "Cancel" (characters 2 to 7) is shown in bold. */
    public static final String MSG_GENAI_FAILED_CANCEL = "\u2022 Cancel to discard all generated test cases.";

    public static final String TITLE_GENAI_SUCCESS_DIALOG = "Test cases added";

    public static final String MSG_GENAI_SUCCESS_TEST_CASE_ADDED = "{0} test cases generated using AI have been added to the project.";

    public static final String MSG_GENAI_PLEASE_REVIEW = "Please review the generated test cases before running them.";

    public static final String MSG_LEARN_MORE = "Learn more";

    public static final String LNK_LEARN_MORE_DOCUMENT = "https://docs.example.com/api-testing/generate-tests-with-ai";
}
