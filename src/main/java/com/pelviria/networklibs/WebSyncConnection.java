/*
 * Blocking contract: requestSync runs a WebService on the calling thread and returns a String,
 * throwing on interruption, failure or timeout.
 */
package com.pelviria.networklibs;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

interface WebSyncConnection {
    void setLoggerListener(LoggerListener loggerListener);

    String requestSync(WebService webService) throws InterruptedException, ExecutionException, TimeoutException;
}
