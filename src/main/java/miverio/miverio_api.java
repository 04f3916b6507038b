package miverio;

import java.util.EnumSet;

public class miverio_api {
    /**
     * The values are powers of two so they combine as bit flags without overlap.
     */
    public enum update_type {
        app(1),
        force(2),
        on_play(4),
        pre_update(8);

        private final int value_;

        update_type(int val) {
            value_ = val;
        }

        public int get_value() {
            return value_;
        }
    }

    /**
     * Each type is its own bit, so the set ORs into one mask. For example, {force, on_play} gives
     * 2|4 = 6, and an empty set passes 0.
     */
    public static void api_bgupdater_begin(EnumSet<update_type> types) {
        int int_type = 0;
        for (update_type t : types) {
            int_type = int_type | t.get_value();
        }
        api_bgupdater_begin(int_type);
    }

    //type: app:1, force:2, on_play:4, pre_update:8
    private static native void api_bgupdater_begin(int update_type);

    public static native boolean api_bgupdater_is_finished();

    public static native boolean api_bgupdater_is_error();

    public static native void api_bgupdater_finish();

    public static native void api_bgupdater_tick();

    public static native void api_bgupdater_ipc_lock_for_game();

    public static native boolean api_bgupdater_ipc_try_lock_for_updater();

    public static native void bg_update_report_event(String event_name);

    public static native void bg_update_report_error_code(String error_type, long error_code);

    public static native void bg_update_report_error_str(String error_type, String error_str);
}
