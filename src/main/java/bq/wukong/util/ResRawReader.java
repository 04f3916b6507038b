/*
 * An empty class: it declares no fields or methods.
 */
package bq.wukong.util;

public class ResRawReader {}
