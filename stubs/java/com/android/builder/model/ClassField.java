// Stand-in for the Android Gradle plug-in's model: a generated field or resource value.
package com.android.builder.model;

/**
 * Declares only type, name and value; the plug-in's interface also has documentation and
 * annotations.
 */
public interface ClassField {
    String getType();

    String getName();

    String getValue();
}
