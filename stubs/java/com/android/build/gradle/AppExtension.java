// Stand-in for the Android Gradle plug-in: the android { } extension of an application project.
package com.android.build.gradle;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.dsl.DefaultConfig;

import org.gradle.api.DomainObjectSet;

public class AppExtension {
    private final DefaultConfig defaultConfig = new DefaultConfig();
    /**
     * Starts empty and nothing here adds variants, unlike the plug-in, which creates them itself.
     */
    private final DomainObjectSet<ApplicationVariant> applicationVariants = new DomainObjectSet<>();

    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    public DomainObjectSet<ApplicationVariant> getApplicationVariants() {
        return applicationVariants;
    }
}
