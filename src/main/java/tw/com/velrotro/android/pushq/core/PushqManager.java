/*
 * Coordinates push providers for the app through one shared instance. init stores the context and
 * a Builder, whose controllers are keyed by their class's simple name. start() starts every
 * controller and then checks every 10 seconds until at least one reports a connection; it then
 * notifies each connected controller and calls register(). Controllers report tokens through
 * setPushProvider, and register() posts device details, the joined token lists and an MD5 checksum
 * to the push server. The post goes through a custom IRegister if one is set, otherwise through a
 * PushNotificationService request. init must run first, because the token map, device info and
 * builder are created there.
 */
package tw.com.velrotro.android.pushq.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.android.volley.VolleyError;
import com.dev.lib.basic.DeviceInfo;
import com.dev.lib.basic.Encryption;
import com.dev.lib.basic.utils.SharedPrefsUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import tw.com.velrotro.android.pushq.core.service.BaseService;
import tw.com.velrotro.android.pushq.core.service.PushNotificationService;

/**
 * Push solution manager
 */
public class PushqManager  implements ProviderController.IProviderController{
	private static final String TAG = PushqManager.class.getSimpleName();
	/**
	 * Created on the first getInstance call; the Builder's polling runnable reaches the manager
	 * through this same instance.
	 */
	private static PushqManager mInstance = null;
	private Context mContext = null;
	private DeviceInfo mDeviceInfo =null;
	private String mDeviceType = null;
	/**
	 * Maps provider name to its latest token. It is recreated empty by each init call, so tokens
	 * reported before a re-init are dropped.
	 */
	private Map<String, String> mPushProvider = null;
	private String mPushServerUrl = null;
	/**
	 * Set only in sendBestNotificationType and never cleared here, so the best provider is sent at
	 * most once per process.
	 */
	private boolean mIsHasBestProvider = false;
	private Builder mBuilder = null;
	private IRegister mRegister = null;

	@FunctionalInterface
	public interface IRegister {
		// send information to pushq server
		public void send(String url, String method, Map<String, String> params);
	}
	
	private PushqManager () {}
	
	public static PushqManager getInstance() {
		if (null == mInstance) {
			mInstance = new PushqManager();
		}
		return mInstance;
	}

	public boolean isSetup() {
		return null != mBuilder;
	}

	/**
	 * Looks a controller up by its class's simple name, for example "PushyController", and returns
	 * null for an unknown name. It throws if init has not stored a builder.
	 */
	public ProviderController getController(String name) throws NullPointerException {
		if (false == isSetup()) {
			throw new RuntimeException("Please init PushqManager");
		}

		return mBuilder.getController(name);
	}
	
	/**
	 * Set push server URL
	 * @param url : push server url
	 */
	public void setServerUrl (String url) {
		mPushServerUrl = url;		
	}
	
	/**
	 * Initial PushqManager
	 * @param context : Application or Activity context
	 * @param builder : push provider builder
	 */
	public PushqManager init(Context context, Builder builder) {
		mContext = context;
		mDeviceInfo = new DeviceInfo(mContext);
		mPushProvider = new HashMap<String, String>();
		mBuilder = builder;
		// The builder's URL becomes the default, and a later setServerUrl call replaces it.
		setServerUrl(mBuilder.mPushServerUrl);
		return this;
	}

	/**
	 * Start push service
	 */
	public void start() {
		mBuilder.start();
	}

	/**
	 * Set custom sender for push server information
	 * @param register : custom sender, null to use the default request
	 */
	public PushqManager setRegister(IRegister register) {
		mRegister = register;
		return this;
	}
	
	/**
	 * Request to push server
	 */
	public void register() {
		// A plain registration carries empty bestTokenType and bestToken values.
		registerPushServer(getParams());
	}
	
	/**
	 * Set device type info
	 * @param activity : current activity
	 */
	public PushqManager setDeviceType(Activity activity) {
		mDeviceType = mDeviceInfo.getDeviceModel(activity);		
		return this;
	}

	private void registerPushServer(Map<String, String> params) {
		// Checked before both send paths, so a custom IRegister also needs a non-empty http or
		// https URL. Otherwise the exception reaches the caller, including the polling runnable.
		if ((true == TextUtils.isEmpty(mPushServerUrl)) || (false == URLUtil.isNetworkUrl(mPushServerUrl))) {
			throw new IllegalArgumentException("Push server url is empty or valid");
		}
		// if set own Register, the send behaviour take custom action
		if (null != mRegister) {
			mRegister.send(mPushServerUrl, "POST", params);
		} else {
			// --- New push server request and send ---
			PushNotificationService service = new PushNotificationService(mPushServerUrl, params);
			service.post(mContext, new BaseService.PostCommentResponseListener() {
				@Override
				public void requestStarted() {
					Log.d(TAG, "requestStarted: ");
				}
				
				@Override
				public void requestCompleted(String response) {
					Log.d(TAG, "requestCompleted: " + response);
				}
				
				@Override
				public void requestEndedWithError(VolleyError error) {
					Log.d(TAG, "requestEndedWithError: " + error.getMessage());
				}
			});
		}
	}
	
	/**
	 * Strips hyphens from the device UUID, appends the package name and MD5-hashes the result, so
	 * one device yields a different ID per app. Example: "ab-cd" with package "x.y" hashes
	 * "abcdx.y".
	 */
	public static String getMachineNo(Context context) {
		String rawMachineNo = new DeviceInfo(context).getUUID().replace("-", "");
		rawMachineNo += context.getPackageName();
		return Encryption.getInstance().MD5(rawMachineNo);
	}

	private Map<String, String> getParams() {
		return getParams("", "");
	}
	
	private Map<String, String> getParams(String bestTokenType, String bestToken) {
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("machineNo", getMachineNo(mContext));
		
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            String versionName = info.versionName;
            String versionCode = String.valueOf(info.versionCode);
            params.put("appVersion", mDeviceInfo.getAppVersionName(versionName, versionCode));
        } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
        }

		params.put("deviceType", (true == TextUtils.isEmpty(mDeviceType))? "":mDeviceType);
		params.put("model", mDeviceInfo.getCodeName());
		params.put("mobileOsVersion", mDeviceInfo.getSystemVersion());
		params.put("tradeMark", mDeviceInfo.getTradeMark());
		
		// Both lists are filled in one pass over the same key set, so position i of tokenList
		// pairs with position i of tokenTypeList. Order follows HashMap iteration, not insertion.
		// Example: {Pushy:t1, Other:t2} gives "t1,t2" and "Pushy,Other" in matching order.
		List<String> pushProviderList = new Vector<String>(); // key
		List<String> pushTokenList = new Vector<String>(); // value
		for (String k : mPushProvider.keySet()) {
			pushProviderList.add(k);
			pushTokenList.add(mPushProvider.get(k));
		}
		params.put("tokenList", TextUtils.join(",", pushTokenList));
		params.put("tokenTypeList", TextUtils.join(",", pushProviderList));
		params.put("bestTokenType", bestTokenType);
		params.put("bestToken", bestToken);		
		// Computed last because the checksum reads every other field; apiToken itself is not part
		// of it.
		params.put("apiToken", this.getPushServerEncryptionKey(params));
		return params;
	}

	/**
	 * Set push information to manage
	 * @param pushProviderName : Push provider name
	 * @param token : Push token
	 */
	@Override
	public void setPushProvider(String pushProviderName, String token) {
		// An empty name or token is ignored, and reporting the same name again overwrites its
		// earlier token.
		if (true != TextUtils.isEmpty(pushProviderName) && true != TextUtils.isEmpty(token)) {
			mPushProvider.put(pushProviderName, token);
		}
	}

	/**
	 * Build the checksum sent to the push server as apiToken
	 */
	private String getPushServerEncryptionKey(Map<String, String> params) {
		// The server must use this exact alphabetical key order. Values are concatenated without
		// separators, the salt is appended, and the whole string is MD5-hashed. Example:
		// appVersion "1.0", machineNo "m", model "c", mobileOsVersion "9", tokenList "t",
		// tokenTypeList "Pushy", tradeMark "b", with the other values empty, gives "1.0mc9tPushyb"
		// plus the salt.
		String codeStr = "appVersion,bestToken,bestTokenType,deviceType,machineNo,model,mobileOsVersion,tokenList,tokenTypeList,tradeMark";

		StringBuilder keyStr = new StringBuilder();

		// for push server checksum
		String[] code = codeStr.split(",");
		for (String key : code) {
			String value = params.get(key);
			keyStr.append(value);
		}
		keyStr.append("YOUR_PUSH_SERVER_SALT");
		return Encryption.getInstance().MD5(keyStr.toString());
	}

	/**
	 * Send best push type to server
	 * @param bestPushType : best Push type name
	 */
	void sendBestNotificationType(String bestPushType) {
		// Runs only after init and only once. The flag is set before sending, so a failed or
		// throwing send is not retried. If the named provider has no stored token, bestToken is
		// null and the checksum appends "null".
		if (true == isSetup() && false == hasBestProvider()) {
			Map<String, String> params = getParams(bestPushType, mPushProvider.get(bestPushType));
			mIsHasBestProvider = true;
			registerPushServer(params);
		}
	}

	public void setNotifyEnable(Context context, boolean enable) {
		SharedPrefsUtils.setBooleanPreference(context, SharedPrefsDefine.DEF_NOTIFY_ENABLE, enable);
	}

	public boolean isNotifyEnable(Context context) {
		// Defaults to true when the preference has never been written.
		return SharedPrefsUtils.getBooleanPreference(context, SharedPrefsDefine.DEF_NOTIFY_ENABLE, true);
	}

	public final boolean hasBestProvider() {
		return mIsHasBestProvider;
	}

	/**
	 * Collects provider controllers and the server URL that init reads; it also owns the
	 * connection-polling loop.
	 */
	public static class Builder {
		private static final long DEF_CHECK_CONNECTION_INTERVAL = 1000 * 10L;
		private Map<String, ProviderController> mControllerMap = null;
		private Handler mHandler = null;
		private Runnable mCheckConnectionRunnable = null;
		String mPushServerUrl = null;

		public Builder(String pushServerUrl) {
			mControllerMap = new HashMap<>();
			mPushServerUrl = pushServerUrl;
		}

		/**
		 * A second controller of the same class is ignored and the first one is kept.
		 */
		public Builder addPushProvider (ProviderController controller) {
			String controllerName = controller.getClass().getSimpleName();
			if (false == mControllerMap.containsKey(controllerName)) {
				mControllerMap.put(controllerName, controller);
			}
			return this;
		}

		void start() {
			for (String key : mControllerMap.keySet()) {
				ProviderController controller = mControllerMap.get(key);
				controller.startService();
			}
			// start to check push provider 's connection, waiting interval is {@value DEF_CHECK_CONNECTION_INTERVAL}
			mHandler = new Handler();
			mCheckConnectionRunnable = new Runnable() {
				@Override
				public void run() {
					// Counts the connected controllers and notifies each of them. Example: with
					// none connected at 10 s and one at 20 s, registration happens at 20 s and
					// polling stops. A controller that connects later is not notified by this
					// loop.
					int hasConnection = 0;
					for (String k : mControllerMap.keySet()) {
						if (true == mControllerMap.get(k).isConnection()) {
							hasConnection++;
							mControllerMap.get(k).notifyConnectionSuccess(PushqManager.getInstance());
						}
					}

					if (hasConnection > 0) {
						PushqManager.getInstance().register();
					} else {
						mHandler.postDelayed(this, DEF_CHECK_CONNECTION_INTERVAL);
					}
				}
			};
			// The first check runs after one interval, not immediately.
			mHandler.postDelayed(mCheckConnectionRunnable, DEF_CHECK_CONNECTION_INTERVAL);
		}

		void stop() {
			for (String key : mControllerMap.keySet()) {
				ProviderController controller = mControllerMap.get(key);
				controller.stop();
			}
		}

		ProviderController getController(String name) {
			if (true == mControllerMap.containsKey(name)) {
				return mControllerMap.get(name);
			}
			return null;
		}
	}
}
