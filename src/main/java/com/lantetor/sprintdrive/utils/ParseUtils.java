package com.lantetor.sprintdrive.utils;

public final class ParseUtils {

    /**
     * The trimmed text as an int, or default_value when it is null or not a whole number.
     */
    public static int parseIntStr(String str, int default_value) {
        if (str == null) {
            return default_value;
        }
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException ex) {
            return default_value;
        }
    }
}
