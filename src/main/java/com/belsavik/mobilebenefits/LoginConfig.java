package com.belsavik.mobilebenefits;

import org.json.JSONObject;

/**
 * What the benefits server answers an elevated sign-in with: the login token.
 */
public class LoginConfig {
    private final String token;

    public LoginConfig(JSONObject json) {
        token = json.isNull("token") ? null : json.getString("token");
    }

    public String getToken() {
        return token;
    }
}
