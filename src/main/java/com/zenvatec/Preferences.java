/*
 * Wraps a private SharedPreferences file "Prefs" holding token, name, id, email and URL strings
 * behind a shared instance. getInstance must run before any getter or setter, because it sets the
 * static sharedPreferences from the first Context it receives; later contexts are ignored. Each
 * setter commits synchronously. Each getter returns the string "null", not a Java null, when
 * nothing is stored.
 */
package com.zenvatec;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	private static final String PREFERENCE_FILE = "Prefs";
	private static SharedPreferences sharedPreferences;
	private static Preferences	preference;
	public static boolean Login = false;
	private static final String TOKEN = "TOKEN";
	private static final String NAME = "NAME";
	private static final String ID = "ID";
	private static final String EMAIL = "EMAIL";
	private static final String URL = "URL";
	
	public static Preferences getInstance(Context context)
	{
		if (preference == null)
			preference = new Preferences();
		// Once set, the file stays bound to the first caller's Context for the life of the
		// process.
		if (sharedPreferences == null)
			sharedPreferences = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);

		return preference;
	}
	
	
	public void setToken(String Token)
	{
		SharedPreferences.Editor editor =sharedPreferences.edit();
		editor.putString(TOKEN, Token);
		// commit blocks until the value is written to disk, so calling a setter on the main thread
		// does file I/O there.
		editor.commit();
	}
	
	public String getToken()
	{
		// Callers detect a missing token by comparing with the text "null"; a stored value of
		// "null" looks the same.
		return sharedPreferences.getString(TOKEN, "null");
	}
	
	public void setName(String name)
	{
		SharedPreferences.Editor editor =sharedPreferences.edit();
		editor.putString(NAME, name);
		editor.commit();
	}
	
	public String getName()
	{
		return sharedPreferences.getString(NAME, "null");
	}
	
	public void setId(String Id)
	{	
		SharedPreferences.Editor editor =sharedPreferences.edit();
		editor.putString(ID, Id);
		editor.commit();
	}
	
	public String getId()
	{
		return sharedPreferences.getString(ID, "null");
	}
	
	public void setEmail(String email)
	{
		SharedPreferences.Editor editor =sharedPreferences.edit();
		editor.putString(EMAIL, email);
		editor.commit();
	}
	
	public String getEmail()
	{
		return sharedPreferences.getString(EMAIL, "null");
	}
	
	public void setURl(String url)
	{	
		SharedPreferences.Editor editor =sharedPreferences.edit();
		editor.putString(URL, url);
		editor.commit();
	}
	
	public String getURl()
	{
		return sharedPreferences.getString(URL, "null");
	}
	

}
