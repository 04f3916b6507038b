// Stand-in for the Android Gradle plug-in: the android.defaultConfig block, with the resValues
// that end up as generated resources.
package com.android.build.gradle.internal.dsl;

import com.android.builder.model.ClassField;

import java.util.Map;
import java.util.TreeMap;

public class DefaultConfig {
    private final Map<String, ClassField> resValues = new TreeMap<>();
    private String applicationId;

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void addResValues(Map<String, ClassField> values) {
        resValues.putAll(values);
    }

    public Map<String, ClassField> getResValues() {
        return resValues;
    }
}
