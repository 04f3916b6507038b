// Stand-in for Gradle's API: hands out a logger named after a class.
package org.gradle.api.logging;

public final class Logging {
    private Logging() {
    }

    public static Logger getLogger(Class<?> type) {
        return new Logger(type.getName());
    }
}
