/*
 * Parses the config once with a plain ConfigParser to get the package name and every leaf path. It
 * then builds a project whose application id is that name, applies AGCPluginBak, and adds a
 * variant with the same id so the plug-in's check passes. Finally, each added resValue name is
 * mapped back to a leaf path by hashing every path with ConfigParser.toName.
 */
package com.huawei.agconnect.agcp;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.ClassField;

import java.io.File;
import java.util.Map;

import org.gradle.api.Project;
import org.junit.Test;

/**
 * Does the build host's part: a project around a directory holding agconnect-services.json
 * (-Dagcp.dir, else the sample in src/test/resources/agcp), with the Android application plug-in,
 * then applies the config plug-in and prints the resValues it added.
 * Run: mvn -q test -Dtest=AgcpExample
 */
public class AgcpExample {
    @Test
    public void applyToProjectDirectory() throws Exception {
        String dir = System.getProperty("agcp.dir");
        File projectDir = dir != null ? new File(dir)
                : new File(AgcpExample.class.getResource("/agcp/agconnect-services.json").toURI()).getParentFile();
        ConfigParser plain = new ConfigParser();
        plain.parse(new File(projectDir, "agconnect-services.json"));
        String packageName = plain.getValue("/client/package_name");

        Project project = new Project(projectDir);
        project.getPlugins().apply("com.android.application");
        AppExtension android = new AppExtension();
        android.getDefaultConfig().setApplicationId(packageName);
        project.getExtensions().add(android);

        // The plug-in must be applied before the variant is added, because it checks each variant
        // as it is added.
        new AGCPluginBak().apply(project);
        android.getApplicationVariants().add(new ApplicationVariant(packageName));
        System.out.println("[agcp] project " + projectDir + ", variant " + packageName + " verified");

        Map<String, ClassField> added = android.getDefaultConfig().getResValues();
        System.out.println("[agcp] " + added.size() + " resValues added:");
        for (ClassField field : added.values()) {
            // Names that match no leaf path are the key parts the plug-in adds next to the
            // encrypted values.
            String path = "(key part)";
            for (String leaf : plain.getMappingValues().keySet()) {
                if (ConfigParser.toName(leaf).equals(field.getName())) {
                    path = leaf;
                }
            }
            System.out.println("  " + field.getType() + " " + field.getName() + " " + path + " = " + field.getValue());
        }
    }
}
