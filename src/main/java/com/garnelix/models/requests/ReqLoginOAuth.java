/*
 * Token login body with device, auth type, auth token and session id, each written through its own
 * setter and none readable back here.
 */
package com.garnelix.models.requests;

public class ReqLoginOAuth {
    private String device;
    private String authType;
    private String authToken;
    private String sessionId;

    public void setDevice(String device) {
        this.device = device;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
