// Stand-in for Gradle's API: a live set whose all() actions also run on objects added later.
package org.gradle.api;

import java.util.ArrayList;
import java.util.List;

public class DomainObjectSet<T> {
    private final List<T> items = new ArrayList<>();
    private final List<Action<? super T>> actions = new ArrayList<>();

    public void all(Action<? super T> action) {
        actions.add(action);
        for (T item : new ArrayList<>(items)) {
            action.execute(item);
        }
    }

    /** Host side: the Android plug-in adds each variant as it creates it. */
    public void add(T item) {
        // Duplicates are kept and the actions rerun here; Gradle's set skips them.
        items.add(item);
        for (Action<? super T> action : new ArrayList<>(actions)) {
            action.execute(item);
        }
    }
}
