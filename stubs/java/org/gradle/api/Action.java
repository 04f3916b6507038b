// Stand-in for Gradle's API: a callback run on one object.
package org.gradle.api;

public interface Action<T> {
    void execute(T t);
}
