/*
 * logger.log uses only get_all_categories, indexed by a category's index field.
 */
package bq.def;

/**
 * The categories a logger knows, as parallel name and hash lists.
 */
public interface logger_category_set_base {
    String[] get_all_categories();

    long[] get_all_hashes();

    long get_all_categories_count();
}
