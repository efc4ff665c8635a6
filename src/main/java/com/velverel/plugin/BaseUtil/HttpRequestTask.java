/*
 * Sends a form-encoded POST of a string map to a URL on a background thread and reports the
 * outcome to a callback on the UI thread. Parameters must be supplied through setParams or
 * setGenerateParams before the task is executed. doInBackground records a JSON reason in
 * errorMessage whenever it fails, and onPostExecute passes either the response body with true or
 * that reason with false to the listener.
 */
package com.velverel.plugin.BaseUtil;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class HttpRequestTask extends AsyncTask<Void, Integer, String> {
	private String url;
	private Map<String, String> params;
	private TaskCallback listener;
	private String errorMessage;
	
	public HttpRequestTask(String url, TaskCallback listener) {
		this.url = url;
		this.listener = listener;
		errorMessage = null;
	}
	
	public void setParams(Map<String, String> params) {
		this.params = params;
	}
	
	/**
	 * Builds the request map from a client id, a function name and selected JSON fields; optString
	 * yields an empty string for absent keys, so all eight keys are always sent.
	 */
	public void setGenerateParams(int clientId, String payFunc, JSONObject otherParams) {
		Map<String, String> myParams = new HashMap<String, String>();
		
		myParams.put("clientId", String.valueOf(clientId));
		myParams.put("func", payFunc);
		
		myParams.put("product", otherParams.optString("product"));
		myParams.put("uid", otherParams.optString("uid"));
		myParams.put("sid", otherParams.optString("sid"));
		myParams.put("plat", otherParams.optString("plat"));
		myParams.put("lan", otherParams.optString("lan"));
		myParams.put("ext", otherParams.optString("ext"));
		
		setParams(myParams);
	}

	@Override
	protected String doInBackground(Void... unused) {
		String result = null;
		try {
			HttpPost postMethod = new HttpPost(url);
			try{
				List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>();
				// If no parameters were set, params is null and the resulting exception falls to
				// the outer catch, reported as "other error".
				for(String key : params.keySet())
					postData.add(new BasicNameValuePair(key, params.get(key)));
				UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(postData, "UTF-8");
				postMethod.setEntity(postEntity);
			}catch (java.io.UnsupportedEncodingException e) {
				// Returning null here makes onPostExecute report failure with this message.
				errorMessage = "{\"reason\":\"http error\"}";
				return result;
			}
			try{
				DefaultHttpClient httpClient = new DefaultHttpClient();
				BasicResponseHandler responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws for status codes of 300 or above, so such responses
				// end in the catch below as "http error".
				result = httpClient.execute(postMethod, responseHandler);
			}catch (Exception e) {
				errorMessage = "{\"reason\":\"http error\"}";
			}
		} catch (Exception e) {
			errorMessage = "{\"reason\":\"other error\"}";
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		// Failure is detected only by a null result, not by errorMessage.
		if(result != null){
			listener.onTaskCallback(true, result);
		}else{
			listener.onTaskCallback(false, errorMessage);
		}
	}

}
