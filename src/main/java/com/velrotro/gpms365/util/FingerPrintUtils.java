/*
 * Classifies whether fingerprint authentication can be used and returns one of five int codes.
 * canFingerprintAvailable checks the OS level, fingerprint hardware, enrolled fingerprints and a
 * secure lock screen in that order, returning the first failing code. isDeviceSupported reduces
 * that code to a boolean.
 */
package com.velrotro.gpms365.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Log;

/**
 * 簡單用法
 * if (FingerPrintUtils.isDeviceSupported(this)){
 * 更複雜判斷
 * int isAvailable = FingerPrintUtils.canFingerprintAvailable(this);
 */

public class FingerPrintUtils {
    private static final String TAG = FingerPrintUtils.class.getSimpleName();

    /**
     * 不支援，安卓版本過舊
     */
    public static final int ANDROID_OS_VERSION_NOT_SUPPORTED = 1;
    /**
     * 不支援，該裝置
     */
    public static final int DEVICE_NOT_SUPPORTED = 2;
    /**
     * 成功，指紋支援
     */
    public static final int FINGERPRINT_SUPPORT = 0;
    /**
     * 未註冊任何指紋，需至少註冊一組
     */
    public static final int NOT_REGISTER_ANY_FINGERPRINT = 3;
    /**
     * 鎖屏安全性未啟用，須至少啟用一組
     */
    public static final int SCREEN_LOCK_DISABLE = 4;

    /**
     *
     * 判斷是否支援指紋辨識功能，包含了Android 版本、是否註冊指紋、是否啟用螢幕鎖定
     * 若有需要了解真正原因，請使用：canFingerprintAvailable()
     *
     * @param context
     * @return boolean
     */
    public static boolean isDeviceSupported(Context context) {
        int supported = canFingerprintAvailable(context);
        // True for 0 and for any code above 2, so 3 (no enrolled fingerprint) and 4 (no secure
        // lock screen) also return true; only codes 1 and 2 return false.
        return supported == FINGERPRINT_SUPPORT || supported > DEVICE_NOT_SUPPORTED;
    }

    /**
     * 判斷是否支援指紋辨識功能，包含了Android 版本、是否註冊指紋、是否啟用螢幕鎖定
     *
     * @param context
     * @return int flags
     */
    public static int canFingerprintAvailable(Context context) {
        // FingerprintManager and these getSystemService(Class) lookups need API level 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
            FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
            // A null fingerprint manager skips both fingerprint checks, so SCREEN_LOCK_DISABLE can
            // still be returned before the final test yields DEVICE_NOT_SUPPORTED.
            if (fingerprintManager != null && !fingerprintManager.isHardwareDetected()) {
                Log.d(TAG, "您的設備不支持指紋認證");
                return DEVICE_NOT_SUPPORTED;
            }

            if (fingerprintManager != null && !fingerprintManager.hasEnrolledFingerprints()) {
                Log.d(TAG, "無指紋配置。請在設備的設置中註冊至少一個指紋");
                return NOT_REGISTER_ANY_FINGERPRINT;
            }

            if (keyguardManager != null && !keyguardManager.isKeyguardSecure()) {
                Log.d(TAG, "請在設備的“設置”中啟用鎖屏安全性。");
                return SCREEN_LOCK_DISABLE;
            }

            // Success requires both services; if either is null, the method falls through to
            // DEVICE_NOT_SUPPORTED.
            if (keyguardManager != null && fingerprintManager != null) {
                return FINGERPRINT_SUPPORT;
            }

            return DEVICE_NOT_SUPPORTED;
        } else {
            return ANDROID_OS_VERSION_NOT_SUPPORTED;
        }
    }

}
