/*
 * Reply to NetCom's subscription DELETE, read by Gson into private fields: an info text, plus an
 * error message with its type.
 */
package com.garnelix.models.responses;

public class ResCancelSubscription {
    private String info;
    private String errorMessage;
    private String errorType;

    public String getInfo() {
        return info;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorType() {
        return errorType;
    }
}
