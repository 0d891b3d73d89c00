/*
 * Reply to both login calls, with a cookie, error text and a sessions map.
 */
package com.garnelix.models.responses;

import java.util.HashMap;

public class ResLogin {
    public String type;
    public String cookie;
    public String errorMessage;
    public HashMap<String, String> sessions;
}
