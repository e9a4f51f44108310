package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The benefits server's answer to a submitted screen.
 */
public class ConsumerLoginResult {
    public static final String SUCCESS = "Success";

    private final String status;
    private final String message;
    private final String finalizeUri;
    public final Link link;
    public final String linkedResourceUriAsText;
    public final String idpToken;
    public final String idpFingerprintToken;
    // Field name to the reason its value was refused.
    public final Map<String, String> reasons = new HashMap<>();

    public static class Link {
        public String uri;
        public String screenTitle;
    }

    public ConsumerLoginResult(JSONObject json) {
        status = Screen.text(json, "status");
        message = Screen.text(json, "message");
        finalizeUri = Screen.text(json, "finalizeUri");
        linkedResourceUriAsText = Screen.text(json, "linkedResourceUri");
        idpToken = Screen.text(json, "idpToken");
        idpFingerprintToken = Screen.text(json, "idpFingerprintToken");
        JSONObject linkJson = json.optJSONObject("link");
        if (linkJson != null) {
            link = new Link();
            link.uri = Screen.text(linkJson, "uri");
            link.screenTitle = Screen.text(linkJson, "screenTitle");
        } else {
            link = null;
        }
        JSONObject reasonsJson = json.optJSONObject("reasons");
        if (reasonsJson != null) {
            for (Iterator<String> keys = reasonsJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                reasons.put(key, reasonsJson.getString(key));
            }
        }
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getFinalizeUri() {
        return finalizeUri;
    }

    public boolean hasLinkUri() {
        return link != null && link.uri != null && !link.uri.isEmpty();
    }
}
