/*
 * Base for a push provider: subclasses supply the connection, topic and identity operations, and
 * startService runs them in a fixed order. It connects, clears all topics, and subscribes the
 * topics given at construction only after that clear succeeds; init then runs.
 * notifyConnectionSuccess passes the provider name and client id to a callback the caller gives.
 */
package tw.com.velrotro.android.pushq.core;

import android.content.Context;
import android.util.Log;

public abstract class ProviderController {

    protected final Context mContext;
    protected final String[] mTopics;

    private String TAG = getClass().getSimpleName();

    protected static final String TOPICS = "topics";

    public ProviderController(Context context, String[] topics) {
        mTopics = topics;
        mContext = context;
    }

    protected abstract void start();
    protected abstract void stop();

    protected abstract void init();


    protected abstract boolean isConnection();

    protected abstract void subscribeTopic(final String[] topics, ISubscribeCallback callback);

    protected abstract void unsubscribeTopic(final String[] topics, ISubscribeCallback callback);

    protected abstract void unsubscribeAllTopic(ISubscribeCallback callback);

    protected abstract String getPushProviderName();

    public abstract String getClientId();

    /**
     * init is called as soon as unsubscribeAllTopic returns, so it may run before the subscribe
     * inside the callback.
     */
    void startService(){
        // connect first
        start();

        // unsubscribe all topic , subscribe new topics
        unsubscribeAllTopic(new ISubscribeCallback() {
            @Override
            public void onSuccess() {
                // A null callback is passed, so the result of the subscribe is not reported.
                subscribeTopic(mTopics, null);
            }

            @Override
            public void onFailure() {
                Log.e(TAG, "onFailure: unsubscribeAllTopic()");
            }
        });

        // initialize provider config
        init();
    }


    public interface IProviderController {
        void setPushProvider(String providerName, String clientId);
    }


    final  void notifyConnectionSuccess(IProviderController callback) {
        callback.setPushProvider(getPushProviderName() , getClientId());
    }
}
