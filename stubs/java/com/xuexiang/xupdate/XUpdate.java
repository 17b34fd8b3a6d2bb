/*
 * Stand-in for XUpdate (com.xuexiang.xupdate), which no registry reachable here serves. Written
 * from this app's calls, not from the library: XUpdate.newBuild(context).updateUrl(url)
 * .updatePrompter(prompter).update() GETs the version record (JSON: versionCode, versionName,
 * content, downloadUrl) off the main thread and, only when its versionCode is above the installed
 * app's, hands it to the prompter on the main thread. A network or parse failure is logged.
 */
package com.xuexiang.xupdate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class XUpdate {
    private static final String TAG = XUpdate.class.getSimpleName();

    public static Builder newBuild(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private String mUpdateUrl;
        private IUpdatePrompter mPrompter;

        Builder(Context context) {
            mContext = context;
        }

        public Builder updateUrl(String updateUrl) {
            mUpdateUrl = updateUrl;
            return this;
        }

        public Builder updatePrompter(IUpdatePrompter prompter) {
            mPrompter = prompter;
            return this;
        }

        public void update() {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final JSONObject record = new JSONObject(get(mUpdateUrl));
                        int installed = mContext.getPackageManager()
                                .getPackageInfo(mContext.getPackageName(), 0).versionCode;
                        if (record.getInt("versionCode") <= installed) {
                            return;
                        }
                        final String versionName = record.getString("versionName");
                        final String content = record.getString("content");
                        final String downloadUrl = record.getString("downloadUrl");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mPrompter.showPrompt(versionName, content, downloadUrl);
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "version check failed => " + mUpdateUrl, e);
                    }
                }
            }).start();
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }
}
