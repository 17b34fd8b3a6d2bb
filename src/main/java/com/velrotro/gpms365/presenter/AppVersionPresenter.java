/*
 * Process-wide presenter that adapts the model's version-check callback to a smaller listener
 * interface. checkAppVersion wraps the given listener in an AppVersionModel.Callback and hands it
 * to the model. Success messages are only logged, while upgrade, maintenance and error events are
 * forwarded to the listener. Each forwarding step, including the check-request query, is skipped
 * when the listener is null.
 */
package com.velrotro.gpms365.presenter;

import android.util.Log;

import com.velrotro.gpms365.model.AppVersionModel;

public class AppVersionPresenter {

    public static final String TAG = AppVersionPresenter.class.getSimpleName();

    private static AppVersionPresenter sInstance = null;

    /**
     * Lazily creates the shared instance on the first call and returns the same object afterwards.
     */
    public static AppVersionPresenter getInstance() {
        if (null == sInstance) {
            sInstance = new AppVersionPresenter();
        }

        return sInstance;
    }

    public interface Callback {
        void onUpgradeApp(String msg);

        void onWebMaintenance();

        void onError(String errorMsg);

        boolean callNewVersionCheck();
    }

    public void checkAppVersion(final Callback listener) {
        AppVersionModel.checkoutAppVersion(new AppVersionModel.Callback() {
            @Override
            public void onSuccess(String successMsg) {
                Log.d(TAG, "app version: " + successMsg);
            }

            @Override
            public void onUpgrade(String upgradeMsg) {
                if (null != listener) {
                    listener.onUpgradeApp(upgradeMsg);
                }
            }

            @Override
            public void onWebMaintenance() {
                if (null != listener) {
                    listener.onWebMaintenance();
                }
            }

            @Override
            public void onError(String errorMsg) {
                if (null != listener) {
                    listener.onError(errorMsg);
                }
            }

            @Override
            public boolean callNewVersionCheck() {
                // A null listener yields false instead of throwing, so the model sees the check as
                // not requested.
                return null != listener && listener.callNewVersionCheck();
            }
        });
    }
}
