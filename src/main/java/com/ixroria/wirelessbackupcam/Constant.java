/*
 * Holds three public static strings; none is final, so any code may reassign them.
 */
package com.ixroria.wirelessbackupcam;

public class Constant {
    public static String WIFI_PREFIX = "IxroRia";
    public static String Entype = "WEP";
    public static String ACTION_EXC_SCAN_ENHANCE = "foxconn.wifi.scan.enhance";
}
