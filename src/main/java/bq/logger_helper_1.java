/*
 * Declares an empty public class in package bq, with no members.
 */
package bq;

public class logger_helper_1 {
}
