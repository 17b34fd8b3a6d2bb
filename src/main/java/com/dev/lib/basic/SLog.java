/*
 * Provides static v, d, w, i and e methods, each with tag-and-message and message-only overloads,
 * plus a tagged json method; the private constructor keeps the class static-only.
 */
package com.dev.lib.basic;

/* Logging is disabled; every method is a no-op. */
public class SLog {

    private SLog(){}

    private static final String TAG = "SLog";

    private static final boolean enable = false;

    public static void v(String tag, String msg){
    }

    public static void v(String msg){
    }

    public static void d(String tag, String msg){
    }

    public static void d(String msg){
    }

    public static void w(String tag, String msg){
    }

    public static void w(String msg){
    }

    public static void i(String tag, String msg){
    }

    public static void i(String msg){
    }

    public static void e(String tag, String msg){
    }

    public static void e(String msg){
    }

    public static void json(String tag, String msg){
    }
}
