/*
 * Waits until an API domain is configured, then asks the callback whether a new version check
 * should run, and separately reports a fixed app version string. While the domain is empty, a
 * single static Disposable guards a 5-second retry timer, so repeated calls schedule at most one
 * pending retry, and that retry reuses the first caller's callback.
 */
package com.velrotro.gpms365.model;

import android.support.annotation.NonNull;

import com.velrotro.gpms365.service.HttpConfig;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class AppVersionModel {

    private static String TAG = AppVersionModel.class.getSimpleName();
    /**
     * Non-null only while a retry is pending; calls made during that wait return without
     * scheduling, so their callbacks are never retried.
     */
    private static Disposable mCheckoutAppVersionDisposable;

    public static void checkoutAppVersion(@NonNull final Callback callback) {
        // Check if apiDomain is empty.
        if (HttpConfig.getApiDomain().isEmpty()) {
            // Check dispose first.
            if (mCheckoutAppVersionDisposable == null) {
                // Retry after a delay until the API domain has been set.
                mCheckoutAppVersionDisposable = Observable.timer(5, TimeUnit.SECONDS)
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                // Cleared before the recursive call so that, if the domain is
                                // still empty, that call can schedule a fresh retry.
                                mCheckoutAppVersionDisposable = null;
                                checkoutAppVersion(callback);
                            }
                        });
            }

            return;
        }

        if (callback.callNewVersionCheck()) {
        }
    }

    /**
     * Returns a constant version string that does not depend on any value shown elsewhere.
     */
    public static String getAppVersion() {
        return "1.2.2228";
    }

    public interface Callback {
        void onSuccess(String successMsg);

        void onUpgrade(String upgradeMsg);

        void onWebMaintenance();

        void onError(String errorMsg);

        boolean callNewVersionCheck();
    }
}
