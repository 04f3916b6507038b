/*
 * Defines three log categories (_default, game, service), each a shared object carrying a fixed
 * hash value and an index. They are exposed as a category set through parallel name and hash
 * arrays. A single shared logger is created on first use from configuration text built from a
 * template, with the appender list chosen by a static switch. set_log_switch changes that switch
 * and pushes the rebuilt text to the logger. The static log_v to log_f wrappers forward to the
 * shared logger, either with an explicit category or under _default.
 */
package bq;

import bq.def.logger_category_base;
import bq.def.logger_category_set_base;

public class miverio_log implements logger_category_set_base {
    public static class miverio_log_category_base extends logger_category_base {
        /**
         * The private constructor means only classes nested inside miverio_log can extend this
         * base.
         */
        private miverio_log_category_base() {
        }
    }

    public static class miverio_log__default extends miverio_log_category_base {

        public miverio_log__default() {
            // value and index must match the entries at the same position in all_hashes and
            // all_categories, which is position 0 here.
            value = 1772604706L;
            index = 0;
        }
    }
    /**
     * Each category has one public static instance, which is passed as check_id to the log calls.
     */
    public static miverio_log__default _default = new miverio_log__default();
    public static class miverio_log_game extends miverio_log_category_base {

        public miverio_log_game() {
            value = 2153394006L;
            index = 1;
        }
    }
    public static miverio_log_game game = new miverio_log_game();
    public static class miverio_log_service extends miverio_log_category_base {

        public miverio_log_service() {
            value = 1622120161L;
            index = 2;
        }
    }
    public static miverio_log_service service = new miverio_log_service();

    /**
     * The ordinal picks the appender list in get_config: 0 selects the debug console and text file
     * appenders, and 1 selects the public compressed file appender. max marks the end and is
     * refused by set_log_switch.
     */
    public enum enum_miverio_log_switch {
        _default,
        publish,
        max,
    };

    /**
     * The order must follow each category's index, and all_hashes must keep the same order.
     */
    private String[] all_categories={"_default","game","service",};

    @Override
    public String[] get_all_categories() {
        return all_categories;
    }
    
    private long[] all_hashes = {1772604706L, 2153394006L, 1622120161L, };

    @Override
    public long[] get_all_hashes() {
        return all_hashes;
    }

    @Override 
    public long get_all_categories_count() {
         // This fixed count has to equal the length of both arrays above.
         return 3; 
    }

    /**
     * The switch is static, so every instance shares it, and get_config reads it each time it
     * builds the text.
     */
    static enum_miverio_log_switch _log_switch = enum_miverio_log_switch._default;

    /**
     * The names in these comma-separated lists match the appenders_config entries in the template
     * below.
     */
    final static String DEF_APPENDERS_LIST = "debug_console_appender,debug_file_appender";
    final static String PUBLISH_APPENDERS_LIST = "public_file_appender";

    /**
     * get_config replaces %appender_list_new%. The debug text file and the public compressed file
     * share the file_name miverio_log/bg_update, and the public one leaves out verbose and
     * debug.
     */
    final static String DEF_LOGGER_CFG = "appenders_config.debug_console_appender.type=console\r\n" +
            "appenders_config.debug_console_appender.time_zone=default local time\r\n" +
            "appenders_config.debug_console_appender.levels=[verbose,debug,info,warning,error,fatal]\r\n" +
            "appenders_config.debug_console_appender.file_name=miverio_log/normal\r\n" +
            "appenders_config.debug_console_appender.is_in_sandbox=false\r\n" +
            "appenders_config.debug_console_appender.max_file_size=10000000\r\n" +
            "appenders_config.debug_console_appender.expire_time_days=60\r\n" +
            "appenders_config.debug_console_appender.capacity_limit=200000000\r\n" +
            "appenders_config.debug_console_appender.enable=true\r\n" +
            "appenders_config.debug_console_appender.categories_mask=[*]\r\n" +
            "appenders_config.debug_file_appender.type=text_file\r\n" +
            "appenders_config.debug_file_appender.time_zone=default local time\r\n" +
            "appenders_config.debug_file_appender.levels=[verbose,debug,info,warning,error,fatal]\r\n" +
            "appenders_config.debug_file_appender.file_name=miverio_log/bg_update\r\n" +
            "appenders_config.debug_file_appender.is_in_sandbox=false\r\n" +
            "appenders_config.debug_file_appender.max_file_size=10000000\r\n" +
            "appenders_config.debug_file_appender.expire_time_days=60\r\n" +
            "appenders_config.debug_file_appender.capacity_limit=200000000\r\n" +
            "appenders_config.debug_file_appender.enable=true\r\n" +
            "appenders_config.debug_file_appender.categories_mask=[*]\r\n" +
            "appenders_config.public_file_appender.type=compressed_file\r\n" +
            "appenders_config.public_file_appender.time_zone=default local time\r\n" +
            "appenders_config.public_file_appender.levels=[info,warning,error,fatal]\r\n" +
            "appenders_config.public_file_appender.file_name=miverio_log/bg_update\r\n" +
            "appenders_config.public_file_appender.is_in_sandbox=false\r\n" +
            "appenders_config.public_file_appender.max_file_size=10000000\r\n" +
            "appenders_config.public_file_appender.expire_time_days=60\r\n" +
            "appenders_config.public_file_appender.capacity_limit=200000000\r\n" +
            "appenders_config.public_file_appender.enable=true\r\n" +
            "appenders_config.public_file_appender.categories_mask=[*]\r\n" +
            "logger.appenders=[%appender_list_new%]\r\n" +
            "logger.buffer_size=65535\r\n" +
            "logger.reliable_level=high";

    static String get_config(){
        // Indexes a two-element array by the switch ordinal. For example, publish (ordinal 1)
        // yields "logger.appenders=[public_file_appender]", while _default yields both debug
        // appenders.
        String appenders_list_new = new String[]{DEF_APPENDERS_LIST,PUBLISH_APPENDERS_LIST}[_log_switch.ordinal()];
        return DEF_LOGGER_CFG.replace("%appender_list_new%", appenders_list_new);
    }

    public void set_log_switch(enum_miverio_log_switch log_switch) {
        // Passing max leaves the switch unchanged, but the configuration is still rebuilt and
        // reset with the current value.
        if ( log_switch.ordinal()<enum_miverio_log_switch.max.ordinal() ) {
            _log_switch = log_switch;
        }

        // reset_config receives get_config directly, without the "__logger__" setting lookup that
        // create_logger performs. If no logger exists yet, get_logger first creates one and then
        // this call applies the text again.
        get_logger().reset_config("miverio_log_logger", get_config());
    }

    static logger sLogger = null;
    
    /**
     * Created on first use through ccs.create_logger, which reads the CCS setting
     * "__logger__miverio_log_logger" and falls back to get_config.
     */
    public static logger get_logger() {
        // Later calls return the same instance, so any change after creation has to go through
        // reset_config.
        if(sLogger == null){
            sLogger = ccs.create_logger("miverio_log_logger", get_config(), new miverio_log());
        }
        return sLogger;
    }

     /**
      * These overloads take one of the three category instances above and return the shared
      * logger's result unchanged.
      */
     public static boolean  log_v(miverio_log_category_base check_id, String log_format_content, Object... args) {
        return get_logger().log_v(check_id, log_format_content, args);
    }

    public static boolean  log_d(miverio_log_category_base check_id, String log_format_content, Object... args) {
        return get_logger().log_d(check_id, log_format_content, args);
    }

    public static boolean  log_i(miverio_log_category_base check_id, String log_format_content, Object... args) {
        return get_logger().log_i(check_id, log_format_content, args);
    }

    public static boolean  log_w(miverio_log_category_base check_id, String log_format_content, Object... args) {
        return get_logger().log_w(check_id, log_format_content, args);
    }

    public static boolean  log_e(miverio_log_category_base check_id, String log_format_content, Object... args) {
        return get_logger().log_e(check_id, log_format_content, args);
    }

    public static boolean  log_f(miverio_log_category_base check_id, String log_format_content, Object... args) {
        return get_logger().log_f(check_id, log_format_content, args);
    }

     /**
      * The overloads without a category log under _default.
      */
     public static boolean  log_v(String log_format_content, Object... args) {
        return get_logger().log_v(_default, log_format_content, args);
    }

    public static boolean  log_d(String log_format_content, Object... args) {
        return get_logger().log_d(_default, log_format_content, args);
    }

    public static boolean  log_i(String log_format_content, Object... args) {
        return get_logger().log_i(_default, log_format_content, args);
    }

    public static boolean  log_w(String log_format_content, Object... args) {
        return get_logger().log_w(_default, log_format_content, args);
    }

    public static boolean  log_e(String log_format_content, Object... args) {
        return get_logger().log_e(_default, log_format_content, args);
    }

    public static boolean  log_f(String log_format_content, Object... args) {
        return get_logger().log_f(_default, log_format_content, args);
    }

}
