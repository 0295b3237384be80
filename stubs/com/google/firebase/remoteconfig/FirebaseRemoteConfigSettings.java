// Stand-in for Remote Config's settings (com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings):
// only the developer-mode flag, off.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private final boolean developerModeEnabled;

    private FirebaseRemoteConfigSettings(Builder builder) {
        this.developerModeEnabled = builder.developerModeEnabled;
    }

    public boolean isDeveloperModeEnabled() {
        return developerModeEnabled;
    }

    /**
     * The real Builder has setDeveloperModeEnabled; here the flag always stays false.
     */
    public static class Builder {

        private boolean developerModeEnabled = false;

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
