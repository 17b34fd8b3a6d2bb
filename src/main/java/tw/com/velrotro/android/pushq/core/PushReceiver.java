/*
 * Turns a push broadcast into a system notification. onReceive takes the message extra; if it
 * parses as JSON, its alert becomes the text, and an action field is handled first, which may tell
 * PushqManager which push service delivered it. A notification is posted only when the text is
 * non-empty and PushqManager reports notifications as enabled. Subclasses provide the target
 * activity, the title and the icons, and may set a channel.
 */
package tw.com.velrotro.android.pushq.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrotro.core.R;

public abstract class PushReceiver extends BroadcastReceiver{

    private String TAG = PushReceiver.class.getSimpleName();

    public abstract Class getMainClazz();

    public abstract String getAppName(Context context);

    public abstract int getLargeIcon();

    public abstract int getSmallIcon();

    /**
     * Empty hook, called after the builder is configured and before it is built.
     */
    protected void setNotificationChannel(Context context, NotificationCompat.Builder builder){}

    @Override
    public void onReceive(Context context, Intent intent) {
        // The app name becomes the title; a null or empty name becomes an empty string.
        String title = TextUtils.isEmpty(getAppName(context))? "": getAppName(context);
        String message = (intent.getStringExtra("message") != null)? intent.getStringExtra("message"): "";

        // DEBUG
        Bundle bundle = intent.getExtras();
        // Logs every extra for debugging.
        if (bundle != null) {
            for (String key: bundle.keySet())
            {
                Log.d("Bundle Debug", key + " = \"" + bundle.get(key) + "\"");
            }
        }




        // A JSON array also passes this check, but new JSONObject then throws and the text becomes
        // the empty alert, so no notification is posted.
        if(isJSONValid(message)){
            // JSONObject
            JSONObject messageObject = null;
            String alert = "";
            try { messageObject = new JSONObject(message);

                if(messageObject.has("alert")){
                    alert = messageObject.getString("alert");
                }

                // hand the action notification
                if(messageObject.has("action")){
                    handleActionNotification(messageObject.getString("action"), intent);
                }

                // A JSON object without an alert leaves the text empty, which stops the
                // notification even when an action was handled.
                message = alert;
            } catch (JSONException e) {
                message = alert;
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(message) && PushqManager.getInstance().isNotifyEnable(context))
        {
            Intent contentIntent = new Intent(context, getMainClazz());
            // These flags reuse an existing instance of the activity at the top, or clear the
            // activities above it, instead of stacking a new one.
            contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, contentIntent, 0);


            // Notification action
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setLights(Color.RED, 1000, 1000)
                    .setVibrate(new long[]{0, 400, 250, 400})
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            // large icon
            if (getLargeIcon() != 0){
                // Zero means the subclass gives no icon; in that case the large icon is left out,
                // while the small icon falls back to the library's launcher mipmap.
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getLargeIcon()));
            }

            // small icon
            if (getSmallIcon() != 0){
                notificationBuilder.setSmallIcon(getSmallIcon());
            }else {
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            }

            setNotificationChannel(context, notificationBuilder);

            // send system notification
            NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A random id from 0 to 999999999 makes each message its own notification instead of
            // replacing the previous one.
            mNM.notify((int) (Math.random() * (1000000000 - 0)), notificationBuilder.build());
        }
    }

    /**
     * Returns true when non-empty text parses as either a JSON object or a JSON array.
     */
    public boolean isJSONValid(String json) {
        if(TextUtils.isEmpty(json)){
            return false;
        }

        try {
            new JSONObject(json);
        } catch (JSONException ex) {
            try {
                new JSONArray(json);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only "CheckPushType" is handled; it maps the broadcast action to a push service label and
     * passes it to PushqManager. Other actions are ignored, an intent without an action returns
     * early, and an unknown action throws UnsupportedOperationException, which escapes onReceive.
     */
    protected void handleActionNotification(String action, Intent intent){
        switch (action){
            case "CheckPushType":

                String pushType = "";
                if(TextUtils.isEmpty(intent.getAction())){
                    return;
                }

                switch (intent.getAction()){
                    case "pushy.me":
                        pushType = "Pushy";
                        break;

                    case "io.yunba.android.MESSAGE_RECEIVED_ACTION":
                        pushType = "YunBa";
                        break;
                    default:
                        throw new UnsupportedOperationException("Unknown action name:" + intent.getAction());
                }

                PushqManager.getInstance().sendBestNotificationType(pushType);

                break;
        }
    }
}
