/*
 * Key names for SharedPreferences entries used within the core package.
 */
package tw.com.velrotro.android.pushq.core;

class SharedPrefsDefine {
	static final String PUSH_SERVER_URL = "PUSH_SERVER_URL";
	static final String DEF_NOTIFY_ENABLE = "DEF_NOTIFY_ENABLE";
}
