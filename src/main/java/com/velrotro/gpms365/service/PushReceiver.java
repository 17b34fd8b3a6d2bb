/*
 * Turns an incoming push intent into a system notification, a direct activity launch, or both.
 * onReceive reads the message extra. If it is valid JSON, the alert, action, isShowMsgInApp,
 * forward_url and isOpenApp fields are applied in that order to an intent aimed at
 * NotifyAgentActivity; otherwise the raw text becomes the notification text. When the app is on
 * its main screen and in the foreground, a forward URL goes straight to MainActivity. When
 * isOpenApp is set and the app is not in that state, the intent is started at once. Either launch
 * sets the intent to null, so any later notification gets an empty intent.
 */
package com.velrotro.gpms365.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.velrotro.gpms365.AIOApplication;
import com.velrotro.gpms365.MainActivity;
import com.velrotro.gpms365.NotifyAgentActivity;
import com.velrotro.gpms365.R;
import com.velrotro.gpms365.util.NotifyUtil;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrotro.android.pushq.core.PushqManager;

public class PushReceiver extends tw.com.velrotro.android.pushq.core.PushReceiver {
    final String TAG = PushReceiver.class.getSimpleName();

    private static final String ACTION = "action";
    private static final String FORWARD_URL = "forward_url";
    private static final String IS_OPEN_APP = "isOpenApp";
    private static final String MESSAGE = "message";

    public static final String INTENT_URL = "INTENT_URL";

    public static final String ALERT = "alert";
    public static final String IS_SHOW_MSG_IN_APP = "isShowMsgInApp";

    @Override
    public String getAppName(Context ctx) {
        return ctx.getString(R.string.app_name);
    }

    @Override
    public Class getMainClazz() {
        return MainActivity.class;
    }

    @Override
    public int getSmallIcon() {
        return 0;
    }

    @Override
    public int getLargeIcon() {
        return R.mipmap.ic_launcher;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Default tap target for the notification; later steps may retarget it to MainActivity or
        // replace it with null.
        Intent notifyIntent = new Intent(AIOApplication.getInstance(), NotifyAgentActivity.class);

        String notificationMessage = "";
        String message = "";

        // When the extra is absent, message stays an empty string.
        if (intent.getStringExtra(MESSAGE) != null) {
            message = intent.getStringExtra(MESSAGE);
            Log.d(TAG, "message " + intent.getStringExtra(MESSAGE));
        }

        if (isJSONValid(message)) {
            try {
                JSONObject jsObj = new JSONObject(message);
                if (jsObj.has(ALERT)) {
                    notificationMessage = jsObj.getString(ALERT);
                    notifyIntent.putExtra(ALERT, notificationMessage);
                }
                if (jsObj.has(ACTION)) {
                    String action = jsObj.getString(ACTION);
                    handleActionNotification(action, intent);
                }
                // The flag is attached only when an alert text was stored just above, so it never
                // travels without one.
                if (jsObj.has(IS_SHOW_MSG_IN_APP) && true == jsObj.getBoolean(IS_SHOW_MSG_IN_APP)) {
                    if (!TextUtils.isEmpty(notifyIntent.getStringExtra(ALERT))) {
                        notifyIntent.putExtra(IS_SHOW_MSG_IN_APP, true);
                    }
                }
                if (jsObj.has(FORWARD_URL) && !TextUtils.isEmpty(jsObj.getString(FORWARD_URL))) {
                    String forwardUrl = jsObj.getString(FORWARD_URL);
                    // In this state MainActivity receives the URL directly instead of going
                    // through a notification. SINGLE_TOP and REORDER_TO_FRONT reuse the existing
                    // instance, and NEW_TASK allows starting from the application object.
                    if (AIOApplication.getInstance().getInMain() && AIOApplication.getInstance().isForeground()) {
                        Intent displayIntent = new Intent(AIOApplication.getInstance(), MainActivity.class);

                        displayIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        displayIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        displayIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        displayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        displayIntent.putExtra(INTENT_URL, forwardUrl);

                        // After this, the isOpenApp branch skips retargeting, and a notification,
                        // if one is sent, carries an empty intent.
                        notifyIntent = null;
                        AIOApplication.getInstance().startActivity(displayIntent);
                    } else {
                        notifyIntent.putExtra(INTENT_URL, forwardUrl);
                    }
                }
                if (jsObj.has(IS_OPEN_APP) && jsObj.getBoolean(IS_OPEN_APP)) {
                    if (notifyIntent != null) {
                        // Tapping the notification then opens MainActivity, still carrying any
                        // alert and URL extras set earlier.
                        notifyIntent.setClass(AIOApplication.getInstance(), MainActivity.class);
                    }
                    if (AIOApplication.getInstance().getInMain() && AIOApplication.getInstance().isForeground()) {
                        Log.d(TAG, "APP 目前正在前景狀態");
                    } else {
                        Log.d(TAG, "APP 目前正在背景或未啟動狀態");
                        // The activity is started immediately; nulling the intent afterwards keeps
                        // the notification below from reusing it.
                        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(notifyIntent);
                        notifyIntent = null;
                    }
                }
            } catch (JSONException e) {
                // A malformed field or wrong type stops the remaining field handling, but steps
                // already applied stay in effect and the notification check below still runs.
                e.printStackTrace();
            }
        } else {
            // Non-JSON payloads are shown as they are.
            notificationMessage = message;
        }

        // Nothing is posted when the text is empty or the push library reports notifications
        // disabled. The fixed id 1 means each new push replaces the previous notification.
        if (!TextUtils.isEmpty(notificationMessage) && PushqManager.getInstance().isNotifyEnable(context)) {
            NotifyUtil.sendNotify(context, 1,
                    context.getString(R.string.app_name),
                    notificationMessage, "",
                    notificationMessage, true, true, notifyIntent);
        } else {
            Log.d(TAG, "notificationMessage is empty.");
        }
    }

}
