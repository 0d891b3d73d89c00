/*
 * Signup reply holding the new account, the cookie and an error message; each one is null when the
 * JSON omits it.
 */
package com.garnelix.models.responses;

public class ResSignup {
    private ResAccount account;
    private String cookie;
    private String errorMessage;

    public ResAccount getAccount() {
        return account;
    }

    public String getCookie() {
        return cookie;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
