// Stand-in for the Android Gradle plug-in: one build variant of an application.
package com.android.build.gradle.api;

public class ApplicationVariant {
    private final String applicationId;

    public ApplicationVariant(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Returns the constructor's value as given; the plug-in derives it from defaultConfig, the
     * flavors and any suffix.
     */
    public String getApplicationId() {
        return applicationId;
    }
}
