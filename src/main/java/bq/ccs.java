/*
 * Static front for a configuration service, with every method handing its arguments to ccs_invoker
 * and returning its result. init loads the BqCCS native library and passes an address and port.
 * The class stores "portrait" key/value entries as string, integer or decimal values and reads
 * typed settings with a caller default. It also sends byte payloads to an HTTP server and JSON
 * text to a report server. create_logger is the one method that does more than forward: it looks
 * up a setting and uses it to build a logger.
 */
package bq;

import bq.def.logger_category_set_base;
import bq.impl.ccs_invoker;

public class ccs {

    public static boolean init(String addr, int port) {
        // BqCCS is loaded here, before the first ccs_invoker call in init, and init returns
        // whatever ccs_invoker.__init reports.
        System.loadLibrary("BqCCS");
        return ccs_invoker.__init(addr,port);
    }

    public static boolean uninit() {
        return ccs_invoker.__uninit();
    }

    public static void connect(String addr, int port) {
        ccs_invoker.__connect(addr, port);
    }

    public static void on_pause(boolean is_in) {
        ccs_invoker.__on_pause(is_in);
    }

    public static void drop() {
        ccs_invoker.__drop();
    }

    public static void update_portrait(String key, String val) {
        // The overloads without the flag pass immediately as true.
        boolean immediately = true;
        ccs_invoker.__update_portrait_string(key, val, immediately);
    }

    public static void update_portrait(String key, String val, boolean immediately) {
        ccs_invoker.__update_portrait_string(key, val, immediately);
    }

    public static void update_portrait(String key, long val) {
        boolean immediately = true;
        ccs_invoker.__update_portrait_integer(key, val, immediately);
    }

    public static void update_portrait(String key, long val, boolean immediately) {
        ccs_invoker.__update_portrait_integer(key, val, immediately);
    }


    public static void update_portrait(String key, double val) {
        boolean immediately = true;
        ccs_invoker.__update_portrait_decimal(key, val, immediately);
    }

    public static void update_portrait(String key, double val, boolean immediately) {
        ccs_invoker.__update_portrait_decimal(key, val, immediately);
    }

    public static String get_portrait_string(String key) {
        return ccs_invoker.__get_portrait_string(key);
    }

    public static void print_portrait() {
        ccs_invoker.__print_portait();
    }

    public static void send_to_http_server(int type, String[] keys, byte[][] data) {

        // Builds a length array parallel to data, so data must hold at least keys.length non-null
        // arrays. For example, keys {"a","b"} with payloads of 3 and 0 bytes sends a count of 2
        // and sizes {3, 0}.
        int[] sizes = new int[keys.length];
        for(int i = 0; i < keys.length; ++i) {
            sizes[i] = data[i].length;
        }

        ccs_invoker.__send_to_http_server(type, keys.length, keys, data, sizes);
    }

    public static long get_settings_value_integer(String key, long default_val) {
        return ccs_invoker.__get_settings_value_integer(key, default_val);
    }

    public static boolean get_settings_value_bool(String key, boolean default_val) {
        return ccs_invoker.__get_settings_value_bool(key, default_val);
    }

    public static double get_settings_value_decimal(String key, double default_val) {
        return ccs_invoker.__get_settings_value_decimal(key, default_val );
    }

    public static String get_settings_value_string(String key, String default_val) {
        return ccs_invoker.__get_settings_value_string(key, default_val);
    }

    public static boolean has_settings_key(String key) {
        return ccs_invoker.__has_settings_key(key);
    }

    public static String get_bq_id() {
        return ccs_invoker.__get_bq_id();
    }

    public static logger create_logger(String name, String def_cfg, logger_category_set_base category_set) {
        // The setting "__logger__" plus the name is looked up with def_cfg as its fallback. For
        // example, name "x" reads the key "__logger__x".
        String key = "__logger__" + name;
        String cfg = ccs.get_settings_value_string(key, def_cfg);
        return logger.create_logger(name, cfg, category_set);
    }

    public static void send_to_report_server(String domain, String json_data){
        // The length passed is String.length(), which counts UTF-16 chars.
        ccs_invoker.__send_to_report_server(domain, json_data, json_data.length());
    }

}
