/*
 * Sends a form-encoded POST built from a JSON request object and returns the server's reply parsed
 * as JSON. getDataFromServer reads six required string fields from params, adds the client id and
 * pay function name, posts them to generateUrl with a new HTTP client, and parses the body.
 * Encoding or request failures return a small JSON object with isFail true and a reason, while a
 * missing field makes it return null.
 */
package com.velverel.plugin;

import com.velverel.plugin.helper.MoYuLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PayUtil {
    protected static JSONObject getDataFromServer(JSONObject params, int curRequestCode, String generateUrl, String clientId, String payFunc) {
        JSONObject object = null;
        try {
            // Every field is required: getString throws JSONException for a missing key, so no
            // request is sent and the outer catch makes the method return null.
            String productId = params.getString("product");
            String uid = params.getString("uid");
            String sid = params.getString("sid");
            String platform = params.getString("plat");
            String ext = params.getString("ext");
            String lan = params.getString("lan");

            HttpPost post = new HttpPost(generateUrl);
            try {
                List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>();
                postData.add(new BasicNameValuePair("clientId", String.valueOf(clientId)));
                postData.add(new BasicNameValuePair("func", payFunc));
                postData.add(new BasicNameValuePair("product", productId));
                postData.add(new BasicNameValuePair("uid", uid));
                postData.add(new BasicNameValuePair("sid", sid));
                postData.add(new BasicNameValuePair("plat", platform));
                postData.add(new BasicNameValuePair("lan", lan));
                postData.add(new BasicNameValuePair("ext", ext));
                // The pairs are form-urlencoded as UTF-8 in the order they were added.
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData, "UTF-8");
                MoYuLog.i("entity_" + entity.toString());
                post.setEntity(entity);
            } catch (UnsupportedEncodingException e) {
                // An encoding failure returns at once with isFail set, before any request is made.
                return new JSONObject("{\"isFail\":true,\"reason\":\"Http Param error\"}");
            }

            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body as a string and throws for a status of 300
                // or more. An error status, a network failure and a body that is not JSON
                // therefore all reach the catch below and report Http Request error.
                String orderInfo = httpClient.execute(post, responseHandler);
                object = new JSONObject(orderInfo);
            } catch (Exception e) {
                object = new JSONObject("{\"isFail\":true,\"reason\":\"Http Request error\"}");
            }
        } catch (JSONException e) {
            object = null;
        }
        return object;
    }
}
