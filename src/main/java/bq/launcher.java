/*
 * Declares the logger categories for the launcher logger and offers static logging calls that all
 * go through one lazily created logger. Each category is a static or nested instance whose index
 * is its position in all_categories and all_hashes, and whose value equals the entry stored at
 * that index. get_config builds the config text from the current switch, and get_logger creates
 * the logger on first use with that text. set_log_switch changes the switch and resets the config,
 * and the log_* helpers forward to the shared logger, using _default when no category is given.
 */
package bq;

import bq.def.logger_category_base;
import bq.def.logger_category_set_base;

public class launcher implements logger_category_set_base {

    /**
     * Category with index 0; the log_* overloads that take no category argument log under it.
     */
    public static launcher__default _default = new launcher__default();

    public static launcher_tools tools = new launcher_tools();

    /**
     * Holds tick and touch as instance fields, so their paths read logic.tick and logic.touch,
     * matching entries 3 and 4 of all_categories.
     */
    public static launcher_logic logic = new launcher_logic();

    public static launcher_test test = new launcher_test();

    public static launcher_profiler profiler = new launcher_profiler();

    public static launcher_common common = new launcher_common();

    /**
     * Category names in index order; position i must correspond to the category constructed with
     * index = i and to all_hashes[i].
     */
    private String[] all_categories = {
            "_default",
            "tools",
            "logic",
            "logic.tick",
            "logic.touch",
            "test",
            "profiler",
            "common"
    };

    /**
     * Same order as all_categories; each entry equals the value set by the category with that
     * index, e.g. entry 3 is 2050153991 for logic.tick, index 3.
     */
    private long[] all_hashes = {
            1772604706L,
            749525257L,
            3314331602L,
            2050153991L,
            3032133189L,
            1598651564L,
            935488215L,
            1306058403L
    };

    @Override
    public String[] get_all_categories() {
        // Returns the field itself rather than a copy.
        return all_categories;
    }

    @Override
    public long[] get_all_hashes() {
        return all_hashes;
    }

    @Override
    public long get_all_categories_count() {
        // Fixed at 8, the length of both arrays; it has to be changed along with them whenever a
        // category is added or removed.
        return 8;
    }

    /**
     * max serves only as a bound: set_log_switch refuses it, so the switch ordinal stays 0 and
     * indexes the one-element arrays in get_config.
     */
    public enum enum_launcher_switch {
        _default,
        max
    }

    /**
     * Shared by get_config and set_log_switch; its ordinal selects the config template and
     * appender list that are used.
     */
    static enum_launcher_switch _log_switch = enum_launcher_switch._default;
    public static class launcher_category_base extends logger_category_base {
        /**
         * Private, so only classes nested inside launcher can extend this base and act as
         * categories.
         */
        private launcher_category_base() {}
    }

    public static class launcher__default extends launcher_category_base {
        public launcher__default() {
            value = 1772604706L;
            index = 0;
        }
    }
    public static class launcher_tools extends launcher_category_base {
        public launcher_tools() {
            value = 749525257L;
            index = 1;
        }
    }
    public static class launcher_logic extends launcher_category_base {
        public launcher_logic() {
            value = 3314331602L;
            index = 2;
        }
        /**
         * Created per launcher_logic instance, so the static logic field carries the single tick
         * category.
         */
        public launcher_tick tick = new launcher_tick();
        public static class launcher_tick extends launcher_category_base {
            public launcher_tick() {
                value = 2050153991L;
                index = 3;
            }
        }
        public launcher_touch touch = new launcher_touch();
        public static class launcher_touch extends launcher_category_base {
            public launcher_touch() {
                value = 3032133189L;
                index = 4;
            }
        }
    }
    public static class launcher_test extends launcher_category_base {
        public launcher_test() {
            value = 1598651564L;
            index = 5;
        }
    }
    public static class launcher_profiler extends launcher_category_base {
        public launcher_profiler() {
            value = 935488215L;
            index = 6;
        }
    }
    public static class launcher_common extends launcher_category_base {
        public launcher_common() {
            value = 1306058403L;
            index = 7;
        }
    }

    /**
     * Picks the config template and the appender list by the switch ordinal, then puts the list in
     * place of %appender_list_new%; with _default (ordinal 0) logger.appenders becomes
     * [appender_0,appender_1], a console appender for all six levels and a text file appender for
     * info and above.
     */
    static String get_config() {
        return new String[]{
                "appenders_config.appender_0.type=console\r\n" +
                        "appenders_config.appender_0.time_zone=default local time\r\n" +
                        "appenders_config.appender_0.levels=[verbose,debug,info,warning,error,fatal]\r\n" +
                        "appenders_config.appender_0.file_name=launcher/normal\r\n" +
                        "appenders_config.appender_0.is_in_sandbox=false\r\n" +
                        "appenders_config.appender_0.max_file_size=10000000\r\n" +
                        "appenders_config.appender_0.expire_time_days=10\r\n" +
                        "appenders_config.appender_0.capacity_limit=200000000\r\n" +
                        "appenders_config.appender_0.enable=true\r\n" +
                        "appenders_config.appender_0.categories_mask=[*]\r\n" +
                        "appenders_config.appender_1.type=text_file\r\n" +
                        "appenders_config.appender_1.time_zone=default local time\r\n" +
                        "appenders_config.appender_1.levels=[info,warning,error,fatal]\r\n" +
                        "appenders_config.appender_1.file_name=launcher/normal\r\n" +
                        "appenders_config.appender_1.is_in_sandbox=false\r\n" +
                        "appenders_config.appender_1.max_file_size=10000000\r\n" +
                        "appenders_config.appender_1.expire_time_days=10\r\n" +
                        "appenders_config.appender_1.capacity_limit=200000000\r\n" +
                        "appenders_config.appender_1.enable=true\r\n" +
                        "appenders_config.appender_1.categories_mask=[*]\r\n" +
                        "logger.appenders=[%appender_list_new%]\r\n" +
                        "logger.buffer_size=65535\r\n" +
                        "logger.reliable_level=normal"
        }[_log_switch.ordinal()].replace("%appender_list_new%", new String[]{
                "appender_0,appender_1"
        }[_log_switch.ordinal()]);
    }

    public void set_log_switch(enum_launcher_switch switch_value) {
        // Rejects max and anything past it, keeping the ordinal inside the one-element arrays in
        // get_config; the config is reset in either case.
        if (switch_value.ordinal() < enum_launcher_switch.max.ordinal()) {
            _log_switch = switch_value;
        }

        // Creates the named logger first if needed, so the reset below applies to a logger that
        // already exists.
        get_logger();
        logger.reset_config("launcher_logger", get_config());
    }

    ////////////////////////////////////////
    // logger extend
    ////////////////////////////////////////
    static logger sLogger = null;

    /**
     * Builds the logger on the first call, with the config for the switch at that moment and a new
     * launcher as its category set; later calls return the same instance.
     */
    public static logger get_logger() {
        if (sLogger == null) {
            sLogger = logger.create_logger("launcher_logger",get_config(), new launcher());
        }
        return sLogger;
    }

    ////////////////////////////////////////
    // logger api
    ////////////////////////////////////////
    public static boolean log_v(launcher_category_base category, String message, Object... args) {
        // Returns whatever the shared logger's log_v returns for this category and message.
        return get_logger().log_v(category, message, args);
    }

    public static boolean log_d(launcher_category_base category, String message, Object... args) {
        return get_logger().log_d(category, message, args);
    }

    public static boolean log_i(launcher_category_base category, String message, Object... args) {
        return get_logger().log_i(category, message, args);
    }

    public static boolean log_w(launcher_category_base category, String message, Object... args) {
        return get_logger().log_w(category, message, args);
    }

    public static boolean log_e(launcher_category_base category, String message, Object... args) {
        return get_logger().log_e(category, message, args);
    }

    public static boolean log_f(launcher_category_base category, String message, Object... args) {
        return get_logger().log_f(category, message, args);
    }

    /**
     * These category-free overloads log under _default.
     */
    public static boolean log_v(String message, Object... args) {
        return get_logger().log_v(_default, message, args);
    }

    public static boolean log_d(String message, Object... args) {
        return get_logger().log_d(_default, message, args);
    }

    public static boolean log_i(String message, Object... args) {
        return get_logger().log_i(_default, message, args);
    }

    public static boolean log_w(String message, Object... args) {
        return get_logger().log_w(_default, message, args);
    }

    public static boolean log_e(String message, Object... args) {
        return get_logger().log_e(_default, message, args);
    }

    public static boolean log_f(String message, Object... args) {
        return get_logger().log_f(_default, message, args);
    }
}
