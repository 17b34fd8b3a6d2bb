/*
 * Returns an empty string in place of null and passes any other string through unchanged.
 */
package com.dev.lib.basic;

public class StringUtils {


    public static String nonNull(String value) {
        return value == null ? "" : value;
    }


}
