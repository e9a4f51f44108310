package app.safetynet.verify;

import java.util.List;

public class HarmfulAppsResult extends TaskResult<HarmfulAppsStatus> {

    /**
     * Returns the list of harmful apps detected on the device.
     */
    public List<HarmfulAppInfo> getHarmfulApps() {
        // Throws NullPointerException if read before a status has been set.
        return getResult().getHarmfulApps();
    }
}
