/*
 * Holds shared string values for the generative AI client: a client id, prompt ids for generating
 * code and for one-line or multi-line code explanations, an input placeholder name, and messages
 * for the user.
 */
package com.evvania.katalon.ai.constants;

public class ComposerGenAIConstants {

    /**
     * These fields are static but not final, so a change made anywhere is seen by every reader.
     */
    public static String CLIENT_ID = "studio-g4";
    
    public static String GENERATE_CODE_PROMPT_ID =  "generate-code";

    public static String ONE_LINE_EXPLAIN_CODE_PROMPT_ID =  "one-line-explain-code";
    
    public static String MULTI_LINE_EXPLAIN_CODE_PROMPT_ID =  "multi-line-explain-code";
    
    public static String USER_INPUT_PLACEHOLDER_VARIABLE = "user_input";
    
    /**
     * Shown when the session has expired.
     */
    public static String MSG_SESSION_NOT_ACTIVE = "Your session has expired. To continue using StudioAssist, please log in again.";
    
    public static String MSG_REQUEST_TIME_OUT = "Request timed out. Please try again later.";
    
    public static String MSG_SERVER_ERROR = "Unexpected error from server";

}
