/*
 * Request body holding one password, set before cancelling a subscription.
 */
package com.garnelix.models.requests;

public class ReqCancelSubscription {
    private String password;

    public void setPassword(String password) {
        this.password = password;
    }
}
