/*
 * Fetches a URL off the main thread and reports the response through a UserProfileCallback.
 * doInBackground checks connectivity, then calls hitUrl with the first parameter. onPostExecute,
 * on the UI thread, calls onSuccess for a non-null result and otherwise onError.
 */
package com.calsato;

import android.content.Context;
import android.os.AsyncTask;

import com.interfaces.UserProfileCallback;
import com.zenvatec.ConnectionDetector;
import com.zenvatec.WebserviceHandler;

public class UserProfileTask extends AsyncTask<String, String, String>{
	private UserProfileCallback callback;
	private Context context;
	public UserProfileTask(Context context, UserProfileCallback callback) {
		this.callback = callback;
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		//connection detector
		ConnectionDetector connectionDetector = new ConnectionDetector(context);
		if(!connectionDetector.isConnectingToInternet()){
			return null;
		}
		//task
		WebserviceHandler wsHandler = new WebserviceHandler();
		// Only params[0] is read; executing with no arguments throws
		// ArrayIndexOutOfBoundsException.
		return wsHandler.hitUrl(params[0]);
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Having no connection yields null, and onError always receives that null.
		if(result != null)
			callback.onSuccess(result);
		else
			callback.onError(result);
	}
}
