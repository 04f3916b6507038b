/*
 * Gradle plugin that, in Android application projects, reads a JSON config file from the project
 * directory, checks its package name against every application variant, and adds its values to the
 * default config as encrypted string resources. apply checks for the application plugin.
 * parseAGCConfigToResValue then parses the file with ConfigParser, and verifyConfig registers a
 * per-variant check. Finally, SecurityConfig.encrypt turns the flat values into ciphertexts plus
 * key-component resources before addResValues.
 */
package com.huawei.agconnect.agcp;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.dsl.DefaultConfig;
import com.android.builder.model.ClassField;

import java.io.File;
import java.util.Map;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * AGConnect plugin.
 */
public class AGCPluginBak implements Plugin<Project> {
    private static final String CONFIG_FILE_NAME = "agconnect-services.json";
    private static final String PACKAGE_NAME_PATH = "/client/package_name";

    @Override
    public void apply(Project project) {
        // Only application projects are handled; without the application plugin, AppExtension is
        // not registered and getByType would throw.
        if (project.getPlugins().hasPlugin("com.android.application")) {
            parseAGCConfigToResValue(project);
        }
    }

    private static void parseAGCConfigToResValue(Project project) {
        final AppExtension android = project.getExtensions().getByType(AppExtension.class);
        final DefaultConfig defaultConfig = android.getDefaultConfig();

        File file = new File(project.getProjectDir(), CONFIG_FILE_NAME);
        // A missing config file is not an error: no resources are added and no package check is
        // registered.
        if (!file.exists()) {
            return;
        }
        final ConfigParser parser;
        try {
            parser = new ConfigParser();
            parser.parse(file);
        } catch (Exception e) {
            throw new GradleException("ERROR: Failed to parse the AGConnect-Config file as JSON: " + e.getMessage());
        }

        // getValue returns an empty string, not null, when the package_name path is absent, so
        // such a file fails verification against any non-empty application id.
        verifyConfig(android, defaultConfig.getApplicationId(), parser.getValue(PACKAGE_NAME_PATH));

        Map<String, ClassField> values;
        try {
            values = SecurityConfig.encrypt(parser.getValues(), "");
        } catch (Exception e) {
            throw new GradleException("ERROR: Failed to protect the AGConnect-Config: " + e.getMessage());
        }
        defaultConfig.addResValues(values);
    }

    private static void verifyConfig(AppExtension android, final String defaultAppId, final String packageName) {
        // all() runs the action for existing variants and for each variant added later, so the
        // check fires as variants are created rather than here.
        android.getApplicationVariants().all(new Action<ApplicationVariant>() {
            @Override
            public void execute(ApplicationVariant applicationVariant) {
                verifyPackageName(applicationVariant);
            }

            private void verifyPackageName(ApplicationVariant applicationVariant) {
                String appId = applicationVariant.getApplicationId();
                // A variant without its own id is compared against the defaultConfig id instead.
                if (appId == null || appId.isEmpty()) {
                    appId = defaultAppId;
                }
                if (packageName == null || !packageName.equals(appId)) {
                    throw new GradleException("ERROR: Failed to verify AGConnect-Config '" + PACKAGE_NAME_PATH
                            + "', expected: '" + appId + "', but was: '" + packageName + "'");
                }
            }
        });
    }
}
