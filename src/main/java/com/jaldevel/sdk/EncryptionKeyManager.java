/*
 * Keeps an encryption key and its expiry in a private preferences file, and fetches a new key from
 * the key endpoint in the background once the stored expiry has passed. getEncryptionKey asks
 * isKeyExpired first. If the key has expired, it starts a POST whose reply is rearranged into a
 * key and an expiry and saved through storeEncryptionKey. The caller always gets whatever is
 * stored at the moment of the call. The expiry is kept in milliseconds and compared with the
 * current clock. A second preferences file holds plain strings through storePreference and
 * getPreference.
 */
package com.jaldevel.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EncryptionKeyManager {
	/**
	 * Returns the encryption key stored in SharedPreferences; when the key has expired,
	 * a new one is also requested in the background.
	 * SharedPreferences file name will be "encryption_key".
	 *
	 * @return encryption key
	 */
	public static String getEncryptionKey(final Context appContext, final String preferenceKey, final String defaultValue) {
		final SharedPreferences sharedPreferences = appContext.getSharedPreferences("encryption_key", Context.MODE_PRIVATE);
		// The request runs asynchronously, so this call still returns the old value, or
		// defaultValue on first use; only a later call sees the new key once the reply is stored.
		if (isKeyExpired(appContext)) {
			Map<String, String> params = new HashMap<>();
			PostRequestTask postRequestTask = new PostRequestTask() {
				@Override
				public void onResponse(String result) {
					ArrayList<String> list = new ArrayList<String>();
					try {
						JSONObject jsonObject = new JSONObject(result);
						JSONArray jsonArray = jsonObject.getJSONArray("enkey");
						// The reply array must hold at least eleven elements, since indexes 0 to
						// 10 are read below. Elements 2 and 7 are raised by one and element 4
						// lowered by one, each padded back to two digits: "09" at index 2 becomes
						// "10", and "05" at index 4 becomes "04".
						for (int j = 0; j < jsonArray.length(); j++) {
							if (j == 2) {
								list.add(String.format("%02d", Integer.parseInt(jsonArray.getString(j)) + 1));
							} else if (j == 4) {
								list.add(String.format("%02d", Integer.parseInt(jsonArray.getString(j)) - 1));
							} else if (j == 7) {
								list.add(String.format("%02d", Integer.parseInt(jsonArray.getString(j)) + 1));
							} else {
								list.add(jsonArray.getString(j));
							}

						}
						// The key is the first eight adjusted elements joined in the order 6, 1,
						// 2, 4, 3, 7, 0, 5.
						String encryptionKey = list.get(6) + list.get(1) + list.get(2) + list.get(4) + list.get(3) + list.get(7) + list.get(0) + list.get(5);
						// Elements 8, 9 and 10 are joined as text and read as one number of epoch
						// seconds; for example, "12", "34" and "56" give 123456.
						Long expiryTimestamp = Long.parseLong(list.get(8) + list.get(9) + list.get(10));
						EncryptionKeyManager.storeEncryptionKey(appContext, preferenceKey, expiryTimestamp, encryptionKey);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			postRequestTask.params = params;
			postRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ApiConfig.keyEndpoint);
		}
		return sharedPreferences.getString(preferenceKey, defaultValue);
	}

	/**
	 * Stores encryption key in SharedPreferences
	 *
	 * @param expiryTimestamp the time the key expires, in epoch seconds
	 */
	public static void storeEncryptionKey(final Context appContext, final String preferenceKey, final Long expiryTimestamp, final String encryptionKey) {
		final SharedPreferences sharedPreferences = appContext.getSharedPreferences("encryption_key", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(preferenceKey, encryptionKey);
		// Seconds become milliseconds to match Calendar.getTimeInMillis in isKeyExpired; for
		// example, 5 becomes 5000.
		editor.putLong("keyExpirationTime", expiryTimestamp * 1000);
		editor.apply();
	}

	/**
	 * Returns whether key is expired or not
	 *
	 * @return boolean
	 */
	public static boolean isKeyExpired(final Context appContext) {
		SharedPreferences sharedPreferences = appContext.getSharedPreferences("encryption_key", Context.MODE_PRIVATE);
		// When no expiry is stored the default 0 is used, and any current time exceeds it, so a
		// fresh install always counts as expired.
		Long keyExpirationTime = sharedPreferences.getLong("keyExpirationTime", 0);
		Calendar calendar = Calendar.getInstance();
		// The test is strictly greater, so at exactly the expiry millisecond the key still counts
		// as valid.
		return calendar.getTimeInMillis() > keyExpirationTime;
	}

	/**
	 * Uses a separate preferences file from the key store; JaldevelWebActivity reads app_id,
	 * publisher_key and last_fetch_request_timestamp directly from this same file.
	 */
	public static void storePreference(final Context appContext, final String key, final String content) {
		final SharedPreferences sharedPreferences = appContext.getSharedPreferences("com.survey.one.library.shared.preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, content);
		editor.apply();
	}

	public static String getPreference(final Context appContext, final String key, final String defaultValue) {
		final SharedPreferences sharedPreferences = appContext.getSharedPreferences("com.survey.one.library.shared.preference", Context.MODE_PRIVATE);
		return sharedPreferences.getString(key, defaultValue);
	}
}
