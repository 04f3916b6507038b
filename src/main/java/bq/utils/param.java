/*
 * Returns a long as an autoboxed Long, usable as a format argument.
 */
package bq.utils;

/**
 * Hands a primitive to the log_* varargs.
 */
public class param {
    public static Object no_boxing(long value) {
        return value;
    }
}
