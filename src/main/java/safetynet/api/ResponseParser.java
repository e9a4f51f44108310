/*
 * Converts between the SafetyNet server's JSON and the API's Java types: it builds request bodies
 * for the nonce and validation calls and turns reply strings into ApiResponse objects. Both
 * parsers run parseStatus first, which copies status, statusDescription and statusCode from the
 * reply or records a ResponseCode error through setError. Only then do they read the payload
 * fields.
 */
package safetynet.api;

import app.safetynet.model.Nonce;
import app.safetynet.model.ValidateSafetynetResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * <p>
 * Builds request bodies and parses responses of the SafetyNet API.
 * </p>
 */
final class ResponseParser {

    /**
     * The nonce is read only when status is true. A false status from the server keeps the
     * server's code and description, and an unusable body leaves the INVALID_JSON error set by
     * parseStatus.
     */
    static ApiResponse<Nonce> parseNonceResponse(String response) {
        ApiResponse<Nonce> apiResponse = new ApiResponse<>();
        parseStatus(apiResponse, response);
        if (apiResponse.getStatus()) {
            JSONObject jsonObject = new JSONObject(response);
            // A nonce stored as the text null counts as missing and gives NONCE_NOT_AVAILABLE with
            // status false.
            if (!jsonObject.has("nonce")
                    || jsonObject.getString("nonce") == null
                    || jsonObject.getString("nonce").equals("null")) {
                setError(apiResponse, false, ResponseCode.NONCE_NOT_AVAILABLE);
            } else {
                Nonce nonce = new Nonce(
                        jsonObject.getString("nonce")
                );
                apiResponse.setValue(nonce);
            }
        }
        return apiResponse;
    }

    static String buildValidateRequest(String androidId, String jwsResponse) {
        JSONObject request = new JSONObject();
        request.put("androidId", androidId);
        request.put("jwsResponse", jwsResponse);
        return request.toString();
    }

    static String buildNonceRequest(String androidId, String apkPackageName, List<String> apkCertificateDigests) {
        JSONObject request = new JSONObject();
        request.put("androidId", androidId);
        request.put("apkPackageName", apkPackageName);
        JSONArray array = new JSONArray();
        // Digests keep their list order in the JSON array; a null list would throw here, which
        // ApiManager prevents by checking first.
        for (String s : apkCertificateDigests) {
            array.put(s);
        }
        request.put("apkCertificateDigests", array);
        return request.toString();
    }

    // False when the body is missing or not JSON.
    private static boolean parseStatus(ApiResponse response, String bodyString) {
        if (bodyString != null) {
            try {
                JSONObject jsonObject = new JSONObject(bodyString);
                // A reply without status is marked STATUS_NOT_AVAILABLE with status false, yet
                // true is returned, so parseValidateResponse still goes on to build a value from
                // it.
                if (!jsonObject.has("status")) {
                    setError(response, false, ResponseCode.STATUS_NOT_AVAILABLE);
                    return true;
                }
                // A status that cannot be read as a boolean throws JSONException, which lands in
                // the catch below and becomes INVALID_JSON.
                response.setStatus(jsonObject.getBoolean("status"));
                if (jsonObject.has("statusDescription"))
                    response.setStatusDescription(jsonObject.getString("statusDescription"));
                if (jsonObject.has("statusCode"))
                    response.setStatusCode(jsonObject.getInt("statusCode"));
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setError(response, false, ResponseCode.INVALID_JSON);
        return false;
    }

    private static void setError(ApiResponse response, boolean status, ResponseCode statusCode) {
        response.setStatus(status);
        response.setStatusCode(statusCode.getCode());
        response.setStatusDescription(statusCode.getMessage());
    }

    static ApiResponse<ValidateSafetynetResponse> parseValidateResponse(String response) {

        ApiResponse<ValidateSafetynetResponse> apiResponse = new ApiResponse<>();
        if (!parseStatus(apiResponse, response)) {
            return apiResponse;
        }
        JSONObject jsonObject = new JSONObject(response);
        // Missing fields fall back to -1 for responseValidation and to empty strings for the other
        // two, so a value is set even when the reply holds only a status.
        int responseValidation = -1;
        String ctsProfileMatch = "";
        String basicIntegrity = "";

        if (jsonObject.has("responseValidation")) {
            responseValidation = jsonObject.getInt("responseValidation");
        }
        if (jsonObject.has("ctsProfileMatch")) {
            ctsProfileMatch = jsonObject.getString("ctsProfileMatch");
        }
        if (jsonObject.has("basicIntegrity")) {
            basicIntegrity = jsonObject.getString("basicIntegrity");
        }
        apiResponse.setValue(new ValidateSafetynetResponse(responseValidation, ctsProfileMatch, basicIntegrity));
        return apiResponse;
    }


}
