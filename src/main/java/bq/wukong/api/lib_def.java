/*
 * Constants: the native library name loaded at initialisation, plus a log tag.
 */
package bq.wukong.api;

public class lib_def {

    public static final String lib_wukong_name = "BianqueWukong";
    public static final String log_tag = "wk_log";

}
