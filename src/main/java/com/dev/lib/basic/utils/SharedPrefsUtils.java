package com.dev.lib.basic.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public final class SharedPrefsUtils {

	private SharedPrefsUtils() {

	}

	/***
	 *
	 * [For String]
	 *
	 * @param context context
	 * @param key key
	 * @return the default preference
	 */
	public static String getStringPreference(final Context context, final String key) {
		String result = null;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences != null) {
			result = preferences.getString(key, null);
		}
		return result;
	}

	/**
	 * [For String]
	 *
	 * @param context context
	 * @param key key
	 * @param value value
	 * @return result
	 */
	public static boolean setStringPreference(final Context context, final String key, final String value) {
		boolean ret = false;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences != null && !TextUtils.isEmpty(key)) {
			Editor editor = preferences.edit();
			editor.putString(key, value);
			ret = editor.commit();
		}
		return ret;
	}

	/**
	 *
	 * [For float]
	 *
	 * @param context context
	 * @param key key
	 * @param defaultValue defaultValue
	 * @return the default preference
	 */
	public static float getFloatPreference(final Context context, final String key, final float defaultValue) {
		float result = defaultValue;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences != null) {
			result = preferences.getFloat(key, defaultValue);
		}
		return result;
	}

	/**
	 * [For float]
	 *
	 * @param context context
	 * @param key key
	 * @param value value
	 * @return result
	 */
	public static boolean setFloatPreference(final Context context, final String key, final float value) {
		boolean ret = false;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences != null) {
			Editor editor = preferences.edit();
			editor.putFloat(key, value);
			ret = editor.commit();
		}
		return ret;
	}

	/**
	 * [For Long]
	 *
	 * @param context context
	 * @param key key
	 * @param defaultValue defaultValue
	 * @return the default preference
	 */
	public static long getLongPreference(final Context context, final String key, final long defaultValue) {
		long result = defaultValue;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences != null) {
			result = preferences.getLong(key, defaultValue);
		}
		return result;
	}

	/**
	 * [For Long]
	 *
	 * @param context context
	 * @param key key
	 * @param value value
	 * @return result
	 */
	public static boolean setLongPreference(final Context context, final String key, final long value) {
		boolean ret = false;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences != null) {
			Editor editor = preferences.edit();
			editor.putLong(key, value);
			ret = editor.commit();
		}
		return ret;
	}

	/**
	 * [For Integer]
	 *
	 * @param context context
	 * @param key key
	 * @param defaultValue defaultValue
	 * @return result
	 */
	public static int getIntegerPreference(final Context context, final String key, final int defaultValue) {
		int result = defaultValue;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences != null) {
			result = preferences.getInt(key, defaultValue);
		}
		return result;
	}

	/**
	 * [For Integer]
	 *
	 * @param context context
	 * @param key key
	 * @param value value
	 * @return result
	 */
	public static boolean setIntegerPreference(final Context context, final String key, final int value) {
		boolean ret = false;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences != null) {
			Editor editor = preferences.edit();
			editor.putInt(key, value);
			ret = editor.commit();
		}
		return ret;
	}

	/**
	 * [For Boolean]
	 *
	 * @param context context
	 * @param key key
	 * @param defaultValue defaultValue
	 * @return result
	 */
	public static boolean getBooleanPreference(final Context context, final String key, final boolean defaultValue) {
		boolean result = defaultValue;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences != null) {
			result = preferences.getBoolean(key, defaultValue);
		}
		return result;
	}

	/**
	 * [For Boolean]
	 *
	 * @param context context
	 * @param key key
	 * @param value value
	 * @return result
	 */
	public static boolean setBooleanPreference(final Context context, final String key, final boolean value) {
		boolean ret = false;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences != null) {
			Editor editor = preferences.edit();
			editor.putBoolean(key, value);
			ret = editor.commit();
		}
		return ret;
	}
}
