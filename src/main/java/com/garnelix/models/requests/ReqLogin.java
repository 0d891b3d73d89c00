/*
 * Login body with email, password, device and session id as public fields.
 */
package com.garnelix.models.requests;

public class ReqLogin {
    public String email;
    public String password;
    public String device;
    public String sessionId;
}
