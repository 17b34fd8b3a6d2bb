/*
 * Application: reads the server settings of assets/config.json into HttpConfig, then starts push.
 * It also keeps the two flags that PushReceiver reads: whether MainActivity exists (inMain) and
 * whether a screen of the app is in front (foreground).
 */
package com.velrotro.gpms365;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velrotro.gpms365.service.HttpConfig;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import tw.com.velrotro.android.pushq.core.PushqManager;
import tw.com.velrotro.android.pushq.pushy.PushyController;

public class AIOApplication extends Application {
    private static final String DEF_CONFIG_FILE = "config.json";

    /**
     * Holds the running Application and is null until onCreate has run, so any static use of
     * getInstance before that point gets null.
     */
    private static AIOApplication sInstance;
    /**
     * Plain fields with no synchronization: MainActivity sets mInMain around its own lifetime, and
     * AllInOneController flips mIsForeground in each screen's onResume and onPause.
     */
    private boolean mInMain = false;
    private boolean mIsForeground = false;

    public static AIOApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        JsonObject config;
        // try-with-resources closes the reader on every path. A missing or unreadable asset stops
        // the app's start with a RuntimeException, not a half-configured app.
        try (Reader reader = new InputStreamReader(getAssets().open(DEF_CONFIG_FILE), "UTF-8")) {
            config = new Gson().fromJson(reader, JsonObject.class);
        } catch (IOException e) {
            throw new RuntimeException("Can't read " + DEF_CONFIG_FILE, e);
        }
        // The file must be a JSON object with string members domain and apiDomain and an object
        // member url. For a missing key, JsonObject.get returns null and these calls throw
        // NullPointerException.
        HttpConfig.setDomain(config.get("domain").getAsString());
        HttpConfig.setApiDomain(config.get("apiDomain").getAsString());
        HttpConfig.initWebUrl(config.getAsJsonObject("url"));

        // Push starts only after HttpConfig is filled, because the register-device value passed to
        // the builder is read from it.
        PushqManager.getInstance().init(this, new PushqManager.Builder(HttpConfig.getRegisterDevice())
                .addPushProvider(new PushyController(this, new String[0]))).start();
    }

    public boolean getInMain() {
        return mInMain;
    }

    public void setInMain(boolean inMain) {
        mInMain = inMain;
    }

    public boolean isForeground() {
        return mIsForeground;
    }

    public void setForeground(boolean isForeground) {
        mIsForeground = isForeground;
    }
}
