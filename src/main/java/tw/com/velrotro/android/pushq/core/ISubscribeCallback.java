/*
 * Reports whether a topic subscribe or unsubscribe call succeeded or failed.
 */
package tw.com.velrotro.android.pushq.core;

public interface ISubscribeCallback {
    void onSuccess();
    void onFailure();
}
