/*
 * Receives info and error log lines; hasLogServer tells VolleyConnection to skip its response
 * dumps.
 */
package com.pelviria.networklibs;

public interface LoggerListener {
    void i(String s);
    void e(String s);
    boolean hasLogServer();
}
