// Stand-in for Gradle's API: a project with its directory, plug-ins, extensions and logger.
package org.gradle.api;

import java.io.File;

import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.plugins.ExtensionContainer;
import org.gradle.api.plugins.PluginContainer;

public class Project {
    private final File projectDir;
    private final PluginContainer plugins = new PluginContainer();
    private final ExtensionContainer extensions = new ExtensionContainer();
    private final Logger logger = Logging.getLogger(Project.class);

    public Project(File projectDir) {
        this.projectDir = projectDir;
    }

    public File getProjectDir() {
        return projectDir;
    }

    public PluginContainer getPlugins() {
        return plugins;
    }

    public ExtensionContainer getExtensions() {
        return extensions;
    }

    public Logger getLogger() {
        return logger;
    }
}
