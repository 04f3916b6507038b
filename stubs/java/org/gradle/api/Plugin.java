// Stand-in for Gradle's API: a plug-in the host applies to a target.
package org.gradle.api;

public interface Plugin<T> {
    void apply(T target);
}
