// Stand-in for the chat SDK's settings, written from the app's callers: keeps the application credentials
// that QBAuth.createSession checks against the local server's data.
package com.quickblox.core;

public class QBSettings {
    private static QBSettings instance;

    private String applicationId;
    private String authorizationKey;
    private String authorizationSecret;

    public static synchronized QBSettings getInstance() {
        if (instance == null) {
            instance = new QBSettings();
        }
        return instance;
    }

    public void fastConfigInit(String applicationId, String authorizationKey, String authorizationSecret) {
        this.applicationId = applicationId;
        this.authorizationKey = authorizationKey;
        this.authorizationSecret = authorizationSecret;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getAuthorizationKey() {
        return authorizationKey;
    }

    public String getAuthorizationSecret() {
        return authorizationSecret;
    }
}
