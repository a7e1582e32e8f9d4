/*
 * Static helpers: an OS check, number parsing that falls back to a default, and the application
 * path from class_access_file.
 */
package com.fendeto.transjakarta.gate;

public class class_utilization {

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    public static int parseToInt(String value, int defaultValue) {
        // Null, blank or out-of-range text returns the default, so " 42 " gives 42 and "abc" gives
        // defaultValue.
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long parseToLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String get_app_path() {
        return class_access_file.get_app_path();
    }
}
