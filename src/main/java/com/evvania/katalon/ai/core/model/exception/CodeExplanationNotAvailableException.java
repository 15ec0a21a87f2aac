/*
 * Unchecked exception with no message or cause, so callers need not declare it.
 */
package com.evvania.katalon.ai.core.model.exception;

public class CodeExplanationNotAvailableException extends RuntimeException {

}
