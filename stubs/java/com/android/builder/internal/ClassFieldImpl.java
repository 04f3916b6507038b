// Stand-in for the Android Gradle plug-in: a plain ClassField holding type, name and value.
package com.android.builder.internal;

import com.android.builder.model.ClassField;

public class ClassFieldImpl implements ClassField {
    private final String type;
    private final String name;
    private final String value;

    public ClassFieldImpl(String type, String name, String value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }
}
