/*
 * Keeps an access token and account name in a private SharedPreferences file named by TOKEN_KEY,
 * through static save, read and clear helpers. saveToken writes both values in one commit. Both
 * getters return null when nothing is saved or after clearDB.
 */
package com.zenvatec;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalDb {

	//save token
	public static boolean saveToken(Context context, String token, String accountName){
		SharedPreferences sp = context.getSharedPreferences(Config.PreferenceKeys.TOKEN_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(Config.PreferenceKeys.ACCESS_TOKEN, token);
		editor.putString(Config.PreferenceKeys.ACCOUNT_NAME, accountName);
		// commit writes synchronously and returns whether the write succeeded, and that result is
		// passed back to the caller.
		return editor.commit();
	}
	
	//get saved token
	public static String getToken(Context context){
		SharedPreferences sp = context.getSharedPreferences(Config.PreferenceKeys.TOKEN_KEY, Context.MODE_PRIVATE);
		return sp.getString(Config.PreferenceKeys.ACCESS_TOKEN, null);
	}
	
	//get saved account name
	public static String getAccountName(Context context){
		SharedPreferences sp = context.getSharedPreferences(Config.PreferenceKeys.TOKEN_KEY, Context.MODE_PRIVATE);
		return sp.getString(Config.PreferenceKeys.ACCOUNT_NAME, null);
	}
	
	//clear db
	public static boolean clearDB(Context context){
		SharedPreferences sp = context.getSharedPreferences(Config.PreferenceKeys.TOKEN_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(Config.PreferenceKeys.ACCESS_TOKEN, null);
		editor.putString(Config.PreferenceKeys.ACCOUNT_NAME, null);
		// At commit, Android applies clear() before the puts, and putting null removes a key, so
		// the file ends up with no entries.
		editor.clear();
		return editor.commit();
	}
}
