// Stand-in for Gradle's API: the extension objects (DSL blocks) of a project, found by type.
package org.gradle.api.plugins;

import java.util.ArrayList;
import java.util.List;

public class ExtensionContainer {
    private final List<Object> extensions = new ArrayList<>();

    public <T> T getByType(Class<T> type) {
        for (Object extension : extensions) {
            if (type.isInstance(extension)) {
                return type.cast(extension);
            }
        }
        // Gradle throws UnknownDomainObjectException here instead.
        throw new IllegalArgumentException("Extension of type '" + type.getSimpleName() + "' does not exist.");
    }

    /** Host side: a plug-in registers its extension. */
    public void add(Object extension) {
        extensions.add(extension);
    }
}
