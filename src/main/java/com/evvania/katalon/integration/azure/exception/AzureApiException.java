/*
 * Carries a failed Azure DevOps request, either as a message or as a wrapped cause whose message
 * it reuses.
 */
package com.evvania.katalon.integration.azure.exception;

/**
 * A request to Azure DevOps failed.
 */
public class AzureApiException extends Exception {

    private static final long serialVersionUID = 1L;

    public AzureApiException(String message) {
        super(message);
    }

    public AzureApiException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
