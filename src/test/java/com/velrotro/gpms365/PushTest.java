/*
 * Exercises push handling: device registration with the backend, the CheckPushType action, and how
 * alert messages become notifications, screens or in-app dialogs depending on their flags and on
 * whether the main screen is in front. push broadcasts a message and then runs the main looper, so
 * its effects can be read as soon as it returns. Notifications come from the NotificationManager
 * shadow, and the screens they would open from the PendingIntent shadow.
 */
package com.velrotro.gpms365;

import static com.velrotro.gpms365.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import com.android.volley.NetworkDispatcher;
import com.velrotro.gpms365.service.HttpConfig;
import com.velrotro.gpms365.service.PushReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import backend.BackendServer;
import tw.com.velrotro.android.pushq.core.PushqManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A Pushy message, as the SDK broadcasts it to the app. */
    private void push(String message) {
        // The broadcast is limited to the app's package, and idle runs the receiver on the main
        // looper before the test reads any effect.
        app.sendBroadcast(new Intent("pushy.me").setPackage(app.getPackageName()).putExtra("message", message));
        idle();
    }

    private List<Notification> notifications() {
        // Notifications posted so far, as kept by the shadow.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static Intent contentIntent(Notification notification) {
        // The PendingIntent shadow keeps the intent it wraps, so the test can check which screen a
        // tap would open.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void registerReachesTheBackendWithAnAcceptedToken() throws Exception {
        // Registration goes over real HTTP, so the backend must be running; finally stops it on
        // failure too.
        BackendServer backend = new BackendServer(BackendServer.DEF_PORT).start();
        try {
            launch();
            PushqManager.getInstance().register();
            final String machineNo = PushqManager.getMachineNo(app);
            // register posts on Volley worker threads, so the test polls until the backend has
            // stored a device under this machine number.
            waitFor(() -> backend.getDevice(machineNo) != null);
            Map<String, String> device = backend.getDevice(machineNo);
            // appVersion is sent as name(code); no push provider is set in this test, and both
            // token fields arrive empty.
            assertEquals("1.2.2228(2228)", device.get("appVersion"));
            assertEquals("gPhone", device.get("deviceType"));
            assertEquals(Build.MODEL, device.get("model"));
            assertEquals(Build.VERSION.RELEASE, device.get("mobileOsVersion"));
            assertEquals(Build.BRAND, device.get("tradeMark"));
            assertEquals("", device.get("tokenList"));
            assertEquals("", device.get("bestTokenType"));
            // The API token must be 32 characters long.
            assertEquals(32, device.get("apiToken").length());

            // Another registration posts through the same request queue, starting no more threads.
            long dispatchers = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
            PushqManager.getInstance().register();
            assertEquals(dispatchers, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());

            // The same fields with another token are refused.
            HttpURLConnection post = (HttpURLConnection) new URL(HttpConfig.getRegisterDevice()).openConnection();
            post.setDoOutput(true);
            try (OutputStream out = post.getOutputStream()) {
                out.write("machineNo=other&apiToken=0123456789abcdef0123456789abcdef".getBytes());
            }
            // The backend answers status 1 for the mismatched token and stores no device under
            // other.
            assertTrue(new Scanner(post.getInputStream()).nextLine().contains("\"status\":\"1\""));
            assertNull(backend.getDevice("other"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void checkPushTypeRegistersTheBestTypeOnce() {
        phone();
        final List<Map<String, String>> sent = new ArrayList<>();
        // A custom IRegister captures the request instead of sending it, so the parameters can be
        // checked without a server.
        PushqManager.getInstance().setRegister(new PushqManager.IRegister() {
            @Override
            public void send(String url, String method, Map<String, String> params) {
                assertEquals(HttpConfig.getRegisterDevice(), url);
                assertEquals("POST", method);
                sent.add(params);
            }
        });
        try {
            // With only Pushy set, CheckPushType registers Pushy as the best type, with its token
            // as both the best token and the whole token list.
            PushqManager.getInstance().setPushProvider("Pushy", "pushy-token-1");
            push("{\"action\":\"CheckPushType\"}");
            assertEquals(1, sent.size());
            assertEquals("Pushy", sent.get(0).get("bestTokenType"));
            assertEquals("pushy-token-1", sent.get(0).get("bestToken"));
            assertEquals("pushy-token-1", sent.get(0).get("tokenList"));

            // A second CheckPushType with the same token sends nothing, so registration happens
            // once.
            push("{\"action\":\"CheckPushType\"}");
            assertEquals(1, sent.size());
        } finally {
            // PushqManager is a singleton shared with later tests, so the hook is reset even when
            // an assertion fails.
            PushqManager.getInstance().setRegister(null);
        }
    }

    @Test
    public void alertOpensMainThroughNotifyAgentAndShowsInApp() throws Exception {
        // With no screen launched, the alert only posts a notification whose tap goes through
        // NotifyAgentActivity.
        push("{\"alert\":\"hi\",\"isShowMsgInApp\":true}");
        Notification notification = notifications().get(0);
        assertEquals("hi", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent agent = contentIntent(notification);
        assertEquals(NotifyAgentActivity.class.getName(), agent.getComponent().getClassName());

        // The agent finishes at once and forwards the alert to MainActivity in the ALERT extra.
        Activity notifyAgent = open(agent);
        assertTrue(notifyAgent.isFinishing());
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("hi", main.getStringExtra(PushReceiver.ALERT));

        // A plain launch shows no dialog; only the intent carrying ALERT, sent with
        // isShowMsgInApp, shows the message in the app.
        launch();
        assertNull(latestDialog());
        open(main);
        assertEquals("hi", dialogMessage(latestDialog()));
    }

    @Test
    public void forwardUrlOpensAtOnceInFrontOrThroughTheNotification() throws Exception {
        // With no screen launched, a forward_url only posts a notification, and the agent it opens
        // starts a screen loading that url.
        push("{\"alert\":\"promo\",\"forward_url\":\"http://localhost/promo\"}");
        assertNull(nextStarted());
        assertEquals(NotifyAgentActivity.class.getName(), contentIntent(notifications().get(0)).getComponent().getClassName());
        Activity agent = open(contentIntent(notifications().get(0)));
        assertTrue(agent.isFinishing());
        assertEquals("http://localhost/promo", loadedUrl(open(nextStarted())));

        // With the main screen in front, the same message starts MainActivity at once with the url
        // in INTENT_URL, and onNewIntent loads it in the existing screen.
        MainActivity front = (MainActivity) launch();
        push("{\"alert\":\"promo\",\"forward_url\":\"http://localhost/now\"}");
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("http://localhost/now", main.getStringExtra(PushReceiver.INTENT_URL));
        front.onNewIntent(main);
        idle();
        assertEquals("http://localhost/now", loadedUrl(front));
    }

    @Test
    public void openAppStartsMainFromTheBackground() throws Exception {
        // isOpenApp starts MainActivity directly in a new task when no screen is launched; with
        // the app in front it posts a notification that opens MainActivity instead, and the front
        // screen stays.
        push("{\"alert\":\"open\",\"isOpenApp\":true}");
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Activity front = launch();
        push("{\"alert\":\"open\",\"isOpenApp\":true}");
        assertNull(nextStarted());
        assertEquals(MainActivity.class.getName(), contentIntent(notifications().get(0)).getComponent().getClassName());
        assertFalse(front.isFinishing());
    }

    @Test
    public void plainTextAndTheNotifySwitch() {
        // A message that is not JSON becomes the notification text, with the app name as title.
        push("plain words");
        assertEquals("plain words", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.app_name), notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // Once notifications are off, neither plain nor JSON messages post anything, leaving only
        // the earlier notification.
        PushqManager.getInstance().setNotifyEnable(app, false);
        push("plain words");
        push("{\"alert\":\"hi\"}");
        assertEquals(1, notifications().size());
    }
}
