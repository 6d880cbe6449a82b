package com.zenvatec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import android.util.Log;

/**
 * Plain HTTP GET of a full URL.
 */
public class WebserviceHandler {
    private static final String TAG = "WebserviceHandler";
    
    /**
     * Returns the response body, the text "401" when the server answers 401 Unauthorized, and
     * null on any other error status or a network failure.
     */
    public String hitUrl(String url) {
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            String body = (entity != null) ? EntityUtils.toString(entity, "UTF-8") : "";
            if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                return "401";
            }
            if (statusCode >= 400) {
                Config.Debug.mDebug("hitUrl status " + statusCode);
                return null;
            }
            return body;
        } catch (Exception e) {
            Log.e(TAG, "Request failed: " + e.toString());
            return null;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
