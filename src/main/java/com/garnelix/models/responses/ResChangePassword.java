/*
 * Reply to the POST to api/account/password, read by Gson into a message and an error message with
 * its type.
 */
package com.garnelix.models.responses;

public class ResChangePassword {
    private String message;
    private String errorMessage;
    private String errorType;

    public String getMessage() {
        return message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorType() {
        return errorType;
    }
}
