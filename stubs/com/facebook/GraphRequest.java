/*
 * Stand-in for the Facebook SDK's GraphRequest: the me and my-friends requests, answered in the
 * background from what the signed-in token holds (the user id; the friends the sign-in gave).
 * Without a token both answer an error. Callbacks run on the main thread.
 */
package com.facebook;

import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback meCallback;
    private final GraphJSONArrayCallback friendsCallback;
    private final Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback meCallback, GraphJSONArrayCallback friendsCallback) {
        this.token = token;
        this.meCallback = meCallback;
        this.friendsCallback = friendsCallback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
        return new GraphRequest(token, null, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    /**
     * This stub returns nothing. The SDK's executeAsync returns the GraphRequestAsyncTask it
     * starts.
     */
    public void executeAsync() {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... none) {
                if (token == null) {
                    return new FacebookException("An active access token must be used to query " + (meCallback != null ? "me" : "friends"));
                }
                try {
                    // The parameters bundle is never read, so fields asked there change nothing.
                    // The SDK sends them with the request.
                    return meCallback != null ? new JSONObject().put("id", token.getUserId()) : new JSONArray(token.getFriends());
                } catch (JSONException e) {
                    return new FacebookException(e.toString());
                }
            }

            @Override
            protected void onPostExecute(Object answer) {
                FacebookException error = answer instanceof FacebookException ? (FacebookException) answer : null;
                GraphResponse response = new GraphResponse(error);
                if (meCallback != null) {
                    meCallback.onCompleted(error == null ? (JSONObject) answer : null, response);
                } else {
                    friendsCallback.onCompleted(error == null ? (JSONArray) answer : null, response);
                }
            }
        }.execute();
    }
}
