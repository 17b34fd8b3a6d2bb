/*
 * Process-wide facade that routes asynchronous requests to mClient, blocking ones to
 * mSyncConnection, and log uploads to a separate, lazily created HttpSyncConnection. init installs
 * one HttpSyncConnection in both roles, and either setter can replace one afterwards. init or both
 * setters must run before setLoggerListener, request or cancelRequest, which use the connections
 * without null checks.
 */
package com.pelviria.networklibs;

import android.content.Context;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Description: use all web service to communicate with server
 */
public class WebEngine {

    private static final String TAG = "WebEngine";

    private static WebEngine instance;
    private WebConnection mClient;
    private WebSyncConnection mSyncConnection;
    private WebConnection mLogClient;
    /**
     * Read by VolleyConnection to decide whether to dump responses through the logger.
     */
    public static boolean isShowLog;

    public static WebEngine getInstance() {
        if (instance == null) {
            instance = new WebEngine();
        }
        return instance;
    }

    public void init(Context context) {
        HttpSyncConnection connection = new HttpSyncConnection();
        mClient = connection;
        mSyncConnection = connection;
    }

    public void setWebConnection(WebConnection client) {
        mClient = client;
    }

    public void setWebSyncConnection(WebSyncConnection client) {
        mSyncConnection = client;
    }

    public void setLoggerListener(LoggerListener listener) {
        mClient.setLoggerListener(listener);
        mSyncConnection.setLoggerListener(listener);
    }

    public void request(WebService service, Object tag) {
        mClient.addWebService(service, tag);
    }

    public void request(WebService service) {
        request(service, null);
    }

    public void requestImage(ImageWebService service) {
        mClient.loadImage(service, null);
    }

    /**
     * Log uploads use their own connection, untagged and without a logger, so cancelRequest never
     * touches them.
     */
    public void sendLog(WebService service) {
        if (mLogClient == null) {
            mLogClient = new HttpSyncConnection();
        }
        mLogClient.addWebService(service, null);
    }

    public void requestSync(WebService service) throws InterruptedException,
            ExecutionException, TimeoutException {
        if (mSyncConnection != null) {
            // The returned body is dropped; callers get the result only through the service's
            // callbacks.
            mSyncConnection.requestSync(service);
        }
    }

    public void requestFromHttpSync(WebService service) throws InterruptedException,
            ExecutionException, TimeoutException {
        // A fresh connection each call, so no logger is attached.
        HttpSyncConnection httpSyncConnection = new HttpSyncConnection();
        httpSyncConnection.requestSync(service);
    }

    public void cancelRequest(Object tag) {
        mClient.cancelWebService(tag);
    }
}
