// Stand-in for Gradle's API: a build logger, written through java.util.logging. Gradle's levels map
// to FINE (debug), CONFIG (info), WARNING and SEVERE, so by default only warn and error show.
package org.gradle.api.logging;

import java.util.logging.Level;

public class Logger {
    private final java.util.logging.Logger out;

    Logger(String name) {
        out = java.util.logging.Logger.getLogger(name);
    }

    public void debug(String message) {
        out.log(Level.FINE, message);
    }

    public void info(String message) {
        out.log(Level.CONFIG, message);
    }

    public void warn(String message) {
        out.log(Level.WARNING, message);
    }

    public void error(String message) {
        out.log(Level.SEVERE, message);
    }
}
