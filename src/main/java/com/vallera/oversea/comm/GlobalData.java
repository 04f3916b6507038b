/*
 * Eagerly created singleton whose public openID field starts empty and is set and read directly by
 * the pay parts.
 */
package com.vallera.oversea.comm;

/** Data of the signed-in player shared by the pay parts. */
public class GlobalData {
    private static final GlobalData sInstance = new GlobalData();
    public String openID = "";

    public static GlobalData singleton() {
        return sInstance;
    }
}
