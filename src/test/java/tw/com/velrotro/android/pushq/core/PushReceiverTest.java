/*
 * Robolectric tests of the push library's PushReceiver base class, exercised through a subclass
 * written the way another app would write it, and of PushyController's stored topic list.
 * receive() hands onReceive an intent that carries the payload in its "message" extra. It then
 * returns every notification posted so far, so the sizes asserted within one test are running
 * totals. PushyController's callbacks arrive asynchronously, which is why the waitFor helper at
 * the end exists.
 */
package tw.com.velrotro.android.pushq.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import tw.com.velrotro.android.pushq.pushy.PushyController;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The receiver that another app writes on the base class. */
    public static class OtherAppReceiver extends PushReceiver {
        @Override
        public Class getMainClazz() {
            // The notification's content intent must start this class, and 309 checks exactly
            // that.
            return Activity.class;
        }

        @Override
        public String getAppName(Context context) {
            return "Other app";
        }

        @Override
        public int getLargeIcon() {
            return 0;
        }

        @Override
        public int getSmallIcon() {
            return 0;
        }
    }

    /**
     * The intent's action names the push provider. Here "pushy.me" leads to normal handling, and
     * any other action is used in the unsupported-provider test.
     */
    private List<Notification> receive(String message, String action) {
        new OtherAppReceiver().onReceive(app, new Intent(action).putExtra("message", message));
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void jsonAndPlainMessagesPostNotifications() {
        // For a JSON payload, the "alert" field becomes the notification text and getAppName
        // supplies the title.
        List<Notification> posted = receive("{\"alert\":\"from json\"}", "pushy.me");
        assertEquals("from json", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Other app", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Activity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // A non-JSON payload also posts a notification, which brings the total to 2.
        posted = receive("plain", "pushy.me");
        assertEquals(2, posted.size());

        // JSON without an alert, or notifications switched off: nothing is posted.
        assertEquals(2, receive("{\"other\":1}", "pushy.me").size());
        // The setting is switched off through the PushqManager singleton. After that, the plain
        // payload adds nothing and the total stays at 2.
        PushqManager.getInstance().setNotifyEnable(app, false);
        assertEquals(2, receive("plain", "pushy.me").size());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void checkPushTypeFromAnUnknownProvider() {
        // A CheckPushType action arriving with a provider action the receiver does not know must
        // throw UnsupportedOperationException.
        receive("{\"action\":\"CheckPushType\"}", "unknown.provider");
    }

    @Test
    public void pushyControllerKeepsTopicsAndIsNotConnected() throws Exception {
        ProviderController controller = new PushyController(app, new String[0]);
        final List<String> results = new ArrayList<>();
        ISubscribeCallback callback = new ISubscribeCallback() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onFailure() {
                results.add("failure");
            }
        };
        SharedPreferences prefs = app.getSharedPreferences("PushyController", Context.MODE_PRIVATE);
        // The topics are kept in the "PushyController" preferences file, which is emptied here so
        // that each run starts with no topics.
        prefs.edit().clear().commit();

        // Nothing kept: nothing to unsubscribe counts as success.
        controller.unsubscribeAllTopic(callback);
        waitFor(results, 1);
        assertEquals("success", results.get(0));

        // Pushy's cloud can't be reached here: subscribing fails, the topics are kept anyway.
        controller.subscribeTopic(new String[]{"news", "sport"}, callback);
        // Subscribing reports failure through the callback, yet both topics are still written
        // under "topics".
        waitFor(results, 2);
        assertEquals("failure", results.get(1));
        assertEquals(new HashSet<>(Arrays.asList("news", "sport")), prefs.getStringSet("topics", null));

        // A null callback is accepted. The new topics merge into the stored set, so "news" is kept
        // only once and the result is news, sport and vip.
        controller.subscribeTopic(new String[]{"news", "vip"}, null);
        // With no callback to wait for, a fixed 200 ms pause lets the background write land.
        Thread.sleep(200);
        assertEquals(new HashSet<>(Arrays.asList("news", "sport", "vip")), prefs.getStringSet("topics", null));
        assertFalse(controller.isConnection());
        assertNull(controller.getClientId());
    }

    /**
     * The helper idles the main looper and sleeps 20 ms per round, for at most 500 rounds (about
     * 10 s). It stops as soon as the list reaches the given size and then asserts that exact size,
     * so an extra callback would also fail the test.
     */
    private static void waitFor(List<String> results, int size) throws InterruptedException {
        for (int i = 0; i < 500 && results.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(size, results.size());
    }
}
