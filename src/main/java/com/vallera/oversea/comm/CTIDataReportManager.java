/*
 * Eagerly created single instance that turns report events into debug log lines; nothing is sent
 * or stored.
 */
package com.vallera.oversea.comm;

import com.vallera.comm.CTILog;

/** Data reports of the pay parts: an event name and its key=value fields, written to the log. */
public class CTIDataReportManager {
    private static final CTIDataReportManager sInstance = new CTIDataReportManager();

    public static CTIDataReportManager instance() {
        return sInstance;
    }

    public void insertData(String event, String data) {
        // The fields come already joined: event "pay" with "a=1" logs "event=pay&a=1".
        CTILog.d("DataReport", "event=" + event + "&" + data);
    }
}
