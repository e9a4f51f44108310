/*
 * Extends ResponseStatus with a list of harmful apps, which the client's task listener fills
 * before setting success, code and message.
 */
package app.safetynet.verify;

import java.util.ArrayList;
import java.util.List;

class HarmfulAppsStatus extends ResponseStatus {

    private List<HarmfulAppInfo> harmfulApps;

    HarmfulAppsStatus() {
        super();
        // Starts empty rather than null, so getHarmfulApps never returns null.
        harmfulApps = new ArrayList<>();
    }

    //Fills the whole status object
    void setStatus(boolean success, String statusCode, String message) {
        setSuccess(success);
        setStatusCode(statusCode);
        setMessage(message);
    }

    /**
     * Appends rather than replaces, and a null argument is ignored.
     */
    void addHarmfulApps(List<HarmfulAppInfo> apps) {
        if (apps != null) {
            harmfulApps.addAll(apps);
        }
    }

    List<HarmfulAppInfo> getHarmfulApps() {
        return harmfulApps;
    }
}
