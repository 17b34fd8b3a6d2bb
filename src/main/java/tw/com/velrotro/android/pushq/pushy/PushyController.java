/*
 * Adapts the Pushy SDK to the ProviderController contract. start registers the device in the
 * background, keeps the token in memory and in a private preferences file, then starts Pushy's
 * service and listener. The connection state is whether Pushy reports the device as registered.
 * Topic subscribe and unsubscribe calls run on AsyncTasks and report to an optional callback on
 * the main thread. Subscribed topic names accumulate in preferences under TOPICS, so
 * unsubscribeAllTopic can unsubscribe every recorded name.
 */
package tw.com.velrotro.android.pushq.pushy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.util.PushyServiceManager;
import me.pushy.sdk.util.exceptions.PushyException;

import tw.com.velrotro.android.pushq.core.ISubscribeCallback;
import tw.com.velrotro.android.pushq.core.ProviderController;

public class PushyController extends ProviderController {

    private static final String TAG = PushyController.class.getSimpleName();
    private static final String SP_DEVICE_TOKEN = "PUSHY_DEVICE_TOKEN";
    private SharedPreferences mSharedPreferences = null;
    /**
     * Written on a background thread and read by getClientId on others. It stays null until a
     * registration succeeds.
     */
    private volatile String mDeviceToken = null;

    public PushyController(Context context, String[] topics) {
        super(context, topics);
        mSharedPreferences = context.getSharedPreferences("PushyController", Context.MODE_PRIVATE);
    }

    @Override
    protected boolean isConnection() {
        return Pushy.isRegistered(mContext);
    }

    private void saveTopicsToSharedPreferences(String[] topics) {
        // Merges the new names into the stored ones. Example: stored {a} plus new [a, b] gives {a,
        // b}.
        List<String> topicList = Arrays.asList(topics);
        // duplication removed; copy so the stored set instance is never modified
        Set<String> topicSet = new HashSet<String>(mSharedPreferences.getStringSet(TOPICS, new HashSet<String>()));
        topicSet.addAll(topicList);
        mSharedPreferences.edit().putStringSet(TOPICS, topicSet).apply();
    }

    private String[] getTopicsFromSharedPreferences() {
        // duplication removed
        Set<String> topicSet = mSharedPreferences.getStringSet(TOPICS, new HashSet<String>());
        // Returns an empty array when nothing is stored; the order is unspecified.
        return topicSet.toArray(new String[0]);
    }

    @Override
    protected void subscribeTopic(final String[] topics, final ISubscribeCallback callback) {
        // Names are recorded before the subscribe attempt, so a failed subscription is still
        // included by a later unsubscribeAllTopic.
        saveTopicsToSharedPreferences(topics);

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // A blocking network call, which is why it runs in doInBackground.
                    Pushy.subscribe(topics, mContext);
                    return true;
                } catch (PushyException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // The callback may be null; when present it runs on the main thread with the
                // background result.
                if (null != callback) {
                    if (true == success) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }
            }
        }.execute();
    }

    @Override
    protected void unsubscribeTopic(final String[] topics, final ISubscribeCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                // nothing to unsubscribe counts as success
                if (topics.length <= 0) {
                    return true;
                }
                try {
                    Pushy.unsubscribe(topics, mContext);
                    return true;
                } catch (PushyException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                if (null != callback) {
                    if (true == success) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }
            }
        }.execute();
    }

    @Override
    protected void unsubscribeAllTopic(ISubscribeCallback callback) {
        // Covers every topic ever recorded. With none recorded, the empty array succeeds without
        // calling Pushy.
        unsubscribeTopic(getTopicsFromSharedPreferences(), callback);
    }

    @Override
    public String getClientId() {
        return mDeviceToken;
    }

    @Override
    protected void start() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    // If registration throws, the token keeps its previous value and nothing is
                    // saved.
                    mDeviceToken = Pushy.register(mContext.getApplicationContext());
                    mSharedPreferences.edit().putString(SP_DEVICE_TOKEN, mDeviceToken).apply();

                } catch (PushyException e) {
                    e.printStackTrace();
                }
                // The service and listener are started whether or not registration succeeded.
                PushyServiceManager.start(mContext);
                Pushy.listen(mContext.getApplicationContext());

                return null;
            }
        }.execute();
    }

    @Override
    protected void stop() {
        // Stops only the service; the token and the recorded topics are kept.
        PushyServiceManager.stop(mContext);
    }

    @Override
    protected final String getPushProviderName() {
        return "Pushy";
    }

    @Override
    protected void init() {

    }
}
