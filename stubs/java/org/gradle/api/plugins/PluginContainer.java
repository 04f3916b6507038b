// Stand-in for Gradle's API: the ids of the plug-ins applied to a project.
package org.gradle.api.plugins;

import java.util.HashSet;
import java.util.Set;

public class PluginContainer {
    private final Set<String> ids = new HashSet<>();

    public boolean hasPlugin(String id) {
        return ids.contains(id);
    }

    /** Host side: marks the plug-in with this id as applied. */
    public void apply(String id) {
        ids.add(id);
    }
}
