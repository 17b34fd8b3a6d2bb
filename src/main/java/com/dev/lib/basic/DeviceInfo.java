/*
 * Gathers device and app identity details for a Context: build fields, screen metrics from an
 * Activity's default display, the Android ID, the Wi-Fi MAC address, and hashed or UUID-based
 * identifiers. The hashed IDs run the Android ID through Encryption's MD5. getUUID delegates to
 * the nested factory, which computes its UUID once per process, keeps it in a static field and
 * saves it to shared preferences for later runs. toString builds a one-line summary and names the
 * model only when an Activity is supplied.
 */
package com.dev.lib.basic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceInfo {

    private Context m_context = null;

    /**
     * The context serves the content resolver, package name, system services and preferences; the
     * screen methods need an Activity passed separately.
     */
    public DeviceInfo(Context context) {
        m_context = context;
    }

    /**
     * Returns null for a null activity; both public callers check for null first, so they never
     * dereference that result.
     */
    private DisplayMetrics getDisplayMetrics(Activity activity){
        if(activity == null)
            return null;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        return displaymetrics;
    }

    public String getAppVersionName(String strPackageVersionName, String strPackageBuild){
        return String.format("%s(%s)", strPackageVersionName, strPackageBuild);
    }

    public String getSerialId(){
        // Build.SERIAL is read only on API level 9 and up; older levels give null.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) ? Build.SERIAL : null;
    }

    public String getDeviceModel(Activity activity){
        if(activity == null)
            return "";

        DisplayMetrics displaymetrics = this.getDisplayMetrics(activity);
        float height_px = displaymetrics.heightPixels;
        float width_px = displaymetrics.widthPixels;
        // A shorter side of at least 600dp counts as "gPad" in either orientation: a 1280x800dp
        // tablet gives 800, while a 360x640dp phone gives 360 and returns "gPhone".
        return ((Math.min(width_px, height_px) / displaymetrics.density) >= 600) ? "gPad" : "gPhone";
    }

    public String getScreenSize(Activity activity){
        if(activity == null)
            return "";

        DisplayMetrics displaymetrics = this.getDisplayMetrics(activity);

        return displaymetrics.widthPixels + "x" + displaymetrics.heightPixels;
    }

    public String getTradeMark(){
        return Build.BRAND;
    }

    public String getCodeName(){
        return Build.MODEL;
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    @Deprecated
    public String getUID(){
        // Appending the package name makes this hash differ per app on the same device, unlike
        // getAppUid.
        String strRawDeviceId = this.getAndroidId() + m_context.getPackageName();
        return Encryption.getInstance().MD5(strRawDeviceId);
    }

    public String getUUID(){
        // Creating the factory runs its one-time initialisation; every instance returns the same
        // static UUID.
        DeviceUuidFactory factory = new DeviceUuidFactory(m_context);
        return factory.getDeviceUuid().toString();
    }

    public String getAppUid(){
        return Encryption.getInstance().MD5(this.getAndroidId());
    }

    public String getAndroidId(){
        return Settings.Secure.getString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getWifiMacAddress(){
        WifiManager wifiManager = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        return wifiInfo.getMacAddress();
    }

    @Override
    public String toString(){
        return this.toString(null);
    }

    public String toString(Activity activity){
        // Without an activity the model is reported as unknown, since getDeviceModel needs display
        // metrics.
        if(activity == null){
            return "[SDeviceInfo] SerialId:" + this.getSerialId() +
                    " TradeMark:" + this.getTradeMark() +
                    " model: unknown(Can't found activity)" +
                    " CodeName:" + this.getCodeName() +
                    " SystemVersion:" + this.getSystemVersion();
        }
        else{
            return "[SDeviceInfo] SerialId:" + this.getSerialId() +
                " TradeMark:" + this.getTradeMark() +
                " model:" + this.getDeviceModel(activity) +
                " CodeName:" + this.getCodeName() +
                " SystemVersion:" + this.getSystemVersion();
        }
    }

    /**
     * Resolves a device UUID in this order: a value already saved in preferences, a name-based
     * UUID from the Android ID, a name-based UUID from the telephony device ID, then a random one.
     */
    private static class DeviceUuidFactory {

        static final String PREFS_FILE = "device_id.xml";
        static final String PREFS_DEVICE_ID = "device_id";
        /**
         * Shared by all instances and set at most once per process, under the class lock.
         */
        static UUID sUuid;

        public DeviceUuidFactory(Context context) {
            // The outer check skips locking once the value is set; the inner check stops a thread
            // that waited on the lock from computing it a second time.
            if (sUuid == null) {
                synchronized (DeviceUuidFactory.class) {
                    if (sUuid == null) {
                        final SharedPreferences prefs = context.getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE);
                        final String id = prefs.getString(PREFS_DEVICE_ID, null );

                        if (id != null) {
                            // Use the ids previously computed and stored in the prefs file
                            sUuid = UUID.fromString(id);

                        } else {
                            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                            // Use the Android ID unless it's broken, in which case fallback on deviceId,
                            // unless it's not available, then fallback on a random number which we store
                            // to a prefs file
                            try {
                                // Any Android ID other than this fixed value is hashed directly;
                                // that value or no ID sends the code to the device ID instead.
                                if (null != androidId && !"9774d56d682e549c".equals(androidId)) {
                                    sUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));

                                } else {
                                    final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                                    sUuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();

                                }
                            } catch (UnsupportedEncodingException e) {
                                // UTF-8 support is required of every Java platform, so this only
                                // turns a checked exception into an unchecked one.
                                throw new RuntimeException(e);
                            }

                            // Write the value out to the prefs file
                            prefs.edit().putString(PREFS_DEVICE_ID, sUuid.toString()).commit();
                        }
                    }
                }
            }
        }

        public UUID getDeviceUuid() {
            return sUuid;
        }
    }



}
