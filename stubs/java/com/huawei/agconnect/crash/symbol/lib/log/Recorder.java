// Stand-in for the AppGallery Connect symbol upload library: the log sink it writes through.
package com.huawei.agconnect.crash.symbol.lib.log;

public interface Recorder {
    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);
}
