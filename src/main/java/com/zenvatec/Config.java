/*
 * Groups string constants for OAuth scopes, the profile endpoint, an intent extra key and
 * preference file and keys, plus a switchable debug logger.
 */
package com.zenvatec;

import android.util.Log;

public class Config {
	public static class SCOPES{
		public static final String SCHEMA_ADD = "http://schemas.google.com/AddActivity";
		public static final String SCHEMA_BUY = "http://schemas.google.com/BuyActivity";
		public static final String EMAIL = "https://www.googleapis.com/auth/userinfo.email";
	}
	
	public static class APIs{
		/**
		 * The access token is appended right after the trailing "=" to form the request URL.
		 */
		public static final String USER_PROFILE_URL = "https://www.googleapis.com/plus/v1/people/me?access_token=";
	}
	
	public static class Intents{
		public static final String GTOKEN = "g_token";
	}
	
	public static class PreferenceKeys{
		public static final String TOKEN_KEY= "token_key";
		public static final String ACCESS_TOKEN = "access_token";
		public static final String ACCOUNT_NAME = "account_name";
	}
	
	public static class Debug{
		/**
		 * Not final, so it can be changed at runtime; while false, mDebug logs nothing.
		 */
		public static boolean isDebugable = false;
		public static void mDebug(String msg){
			if(isDebugable)
				Log.d("Config", msg);
		}
	}
}
