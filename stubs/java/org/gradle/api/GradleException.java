// Stand-in for Gradle's API: the exception that fails a build.
package org.gradle.api;

public class GradleException extends RuntimeException {
    public GradleException(String message) {
        super(message);
    }
}
