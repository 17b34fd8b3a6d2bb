/*
 * Posts, cancels and clears notifications under ids chosen by the caller. sendNotify wraps the
 * intent in a PendingIntent and builds a maximum-priority notification. It throttles sound, lights
 * and vibration, so a notification posted within one second of the last audible one stays silent.
 * The throttle time is static state shared by all calls.
 */
package com.velrotro.gpms365.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.velrotro.gpms365.AIOApplication;
import com.velrotro.gpms365.R;

import java.util.Calendar;

import me.pushy.sdk.Pushy;

public class NotifyUtil {
    /**
     * Time in milliseconds after which the next notification may again use the default sound,
     * lights and vibration.
     */
    private static long notifyTime = 0;
    private static final long intervalTime = 1000;

    public static void sendNotify(Context ctx, int notifyId,
                                  String title, String text, String info, String ticker,
                                  boolean isSound, boolean autoCancel, Intent i) {
        // A missing intent is replaced by an empty one so the PendingIntent can still be built.
        if (null == i) {
            i = new Intent();
        }

        // The notification id also serves as the request code, and FLAG_CANCEL_CURRENT discards an
        // earlier PendingIntent with that code, so the new extras take effect.
        PendingIntent pending = PendingIntent.getActivity(AIOApplication.getInstance(), notifyId, i, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(text)
                .setContentInfo(info)
                .setContentIntent(pending)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis());

        if (!TextUtils.isEmpty(ticker)) {
            builder.setTicker(ticker);
        }

        long nowTime = Calendar.getInstance().getTimeInMillis();
        if (isSound) {
            // Example: an audible post at t=10000 sets notifyTime to 11000; a post at 10500 is
            // silent, and one at 11001 sounds again. Passing isSound=false leaves notifyTime
            // unchanged.
            if (nowTime > notifyTime) {
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                notifyTime = nowTime + intervalTime;
            }
        }

        // Lets the push library assign its notification channel before the notification is built.
        Pushy.setNotificationChannel(builder, ctx);

        Notification noti = builder.build();
        // With autoCancel the notification is removed on tap; otherwise FLAG_NO_CLEAR keeps it
        // through a clear-all.
        if (autoCancel) {
            noti.flags |= Notification.FLAG_AUTO_CANCEL;
        }else {
            noti.flags |= Notification.FLAG_NO_CLEAR;
        }
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with an existing id replaces that notification.
        manager.notify(notifyId, noti);
    }

    public static void cancelNotify(Context ctx, int notifyId) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notifyId);
    }

    public static void cancelAllNotify(Context ctx) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
