/*
 * Sign-up body with email, password and device; it offers setters only, with no getters to read
 * them back.
 */
package com.garnelix.models.requests;

public class ReqSignup {
    private String email;
    private String password;
    private String device;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDevice(String device) {
        this.device = device;
    }
}
