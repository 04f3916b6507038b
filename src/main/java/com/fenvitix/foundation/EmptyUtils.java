/*
 * Decides emptiness by runtime type. Null, zero-length text, empty collections, empty maps and
 * empty arrays of any element type all count as empty, and isNonEmpty is the plain negation.
 */
package com.fenvitix.foundation;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/** Null or empty: strings, collections, maps and arrays. */
public class EmptyUtils {
    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        } else if (object instanceof CharSequence) {
            return ((CharSequence) object).length() == 0;
        } else if (object instanceof Collection) {
            return ((Collection<?>) object).isEmpty();
        } else if (object instanceof Map) {
            return ((Map<?, ?>) object).isEmpty();
        }
        // Any other object, such as a number, is never empty. Array.getLength also covers
        // primitive arrays like int[], which an Object[] check would miss.
        return object.getClass().isArray() && Array.getLength(object) == 0;
    }

    public static boolean isNonEmpty(Object object) {
        return !isEmpty(object);
    }
}
