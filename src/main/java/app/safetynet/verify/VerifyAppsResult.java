package app.safetynet.verify;

public class VerifyAppsResult extends TaskResult<VerifyAppsStatus> {

    /**
     * Returns true/false boolean value of VerifyApps.
     */
    public boolean isVerifyAppsEnabled() {
        // Also returns false when the lookup failed, so check isSuccess first.
        return getResult().isVerifyAppsEnabled();
    }
}
