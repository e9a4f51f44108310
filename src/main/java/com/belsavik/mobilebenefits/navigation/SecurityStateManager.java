package com.belsavik.mobilebenefits.navigation;

/**
 * What the user changed or passed in this session's security screens.
 */
public class SecurityStateManager {
    /**
     * One instance for the process, made at class load, so flags set on one screen are seen by
     * every later one.
     */
    private static final SecurityStateManager instance = new SecurityStateManager();

    private boolean rsaChallengePassed;
    private boolean loginInformationUpdated;
    private boolean securityQuestionsUpdated;

    public static SecurityStateManager getInstance() {
        return instance;
    }

    public void onRsaChallengePassed() {
        rsaChallengePassed = true;
    }

    public void onLoginInformationUpdated() {
        loginInformationUpdated = true;
    }

    public void onSecurityQuestionsUpdated() {
        securityQuestionsUpdated = true;
    }
}
