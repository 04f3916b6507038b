/*
 * Plain data record; logger.log reads only index, to find the category name.
 */
package bq.def;

/**
 * A log category: value is its hash, index its position in the set's category list.
 */
public class logger_category_base {
    public long value;
    public int index;
}
