/*
 * Drives the ad-campaign flow on the server for a given campaign id: initialize, play_ad, then
 * finish_ad. Each step is a blocking form POST on a fresh Volley queue that carries the session
 * token. It returns the reply's message or, on an HTTP error, the message parsed out of the error
 * body. play_ad also stores the ad session token from its reply in a static field shared by every
 * instance. getAd_session_token returns that token for use in finish_ad.
 */
package com.rennovan.mylibrary;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class campaignHandler {
    RequestQueue mRequestQueue;
    StringRequest mStringRequest;

    static Context context;
    /**
     * Null until a play_ad reply carries ad_session, then replaced by each later one. It is
     * static, so every instance sees the latest token.
     */
    static String ad_session_token;

    /**
     * Reset to the demo host by each constructor; setProd switches it for every instance.
     */
    static String baseUrl;

    public campaignHandler(Context context){
        baseUrl = "https://api-demo.game-sdk.example:8000";

        campaignHandler.context = context;
    }

    public void setProd(){
        baseUrl = "https://api.game-sdk.example:8000";
    }

    /**
     * campaign_id is joined into the path unencoded, so id 42 gives the path
     * /campaign/42/initialize on the current base URL.
     */
    public String initialize(String campaign_id, String session_token){

        mRequestQueue = Volley.newRequestQueue(context);
        RequestFuture<String> future = RequestFuture.newFuture();
        mStringRequest = new StringRequest(Request.Method.POST, baseUrl+"/campaign/"+campaign_id+"/initialize", future, future) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("session_token", session_token);
                return params;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    String errorStr = null;
                    try {
                        errorStr = new String(volleyError.networkResponse.data, HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
                    } catch (UnsupportedEncodingException ex) {
                        return new VolleyError(ex.getMessage());
                    }
                    return new VolleyError(errorStr);
                }
                return volleyError;
            }
        };
        mRequestQueue.add(mStringRequest);
        String message = "";
        try{
            // Blocks until Volley delivers the reply or the error.
            String response = future.get();
            try {
                JSONObject jSONObject = new JSONObject(response);

                message = jSONObject.getString("message");

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }catch (InterruptedException interruptedException){
            message = interruptedException.getMessage();
            interruptedException.printStackTrace();
        }catch (ExecutionException executionException){

            String strReply = executionException.getMessage();
            // Keeps the text from the first { to the last }, dropping the class name that the
            // ExecutionException puts in front of the body. If there are no braces, parsing the
            // empty string fails and message stays empty.
            String realError = strReply.indexOf("{") >= 0 && strReply.lastIndexOf("}") > strReply.indexOf("{")
                    ? strReply.substring(strReply.indexOf("{"), strReply.lastIndexOf("}") + 1) : "";

            try {
                JSONObject jSONObject = new JSONObject(realError);
                message = jSONObject.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            executionException.printStackTrace();
        }
        // Stopping the queue ends the worker threads this call started.
        mRequestQueue.stop();
        return message;
    }

    /**
     * Requests an ad for the campaign. On success the reply also carries the ad session token that
     * finish_ad sends back.
     */
    public String play_ad(String campaign_id, String session_token){
        mRequestQueue = Volley.newRequestQueue(context);
        RequestFuture<String> future = RequestFuture.newFuture();
        mStringRequest = new StringRequest(Request.Method.POST, baseUrl+"/campaign/"+campaign_id+"/play_ad", future, future) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("session_token", session_token);
                return params;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    String errorStr = null;
                    try {
                        errorStr = new String(volleyError.networkResponse.data, HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
                    } catch (UnsupportedEncodingException ex) {
                        return new VolleyError(ex.getMessage());
                    }
                    return new VolleyError(errorStr);
                }
                return volleyError;
            }
        };
        mRequestQueue.add(mStringRequest);
        String message = "";
        try{
            String response = future.get();
            try {
                JSONObject jSONObject = new JSONObject(response);

                message = jSONObject.getString("message");
                // The token is read after the message, so a reply without ad_session returns its
                // message but leaves the previous token in place.
                ad_session_token = jSONObject.getString("ad_session");

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }catch (InterruptedException interruptedException){
            message = interruptedException.getMessage();
            // On interruption, the exception's own text becomes the returned message.
            interruptedException.printStackTrace();
        }catch (ExecutionException executionException){

            String strReply = executionException.getMessage();
            String realError = strReply.indexOf("{") >= 0 && strReply.lastIndexOf("}") > strReply.indexOf("{")
                    ? strReply.substring(strReply.indexOf("{"), strReply.lastIndexOf("}") + 1) : "";

            try {
                JSONObject jSONObject = new JSONObject(realError);
                message = jSONObject.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            executionException.printStackTrace();
        }
        mRequestQueue.stop();
        return message;
    }

    /**
     * The ad token comes from the caller rather than from the stored field, so any token,
     * including one from an older play_ad, can be passed. Both tokens go in the form body.
     */
    public String finish_ad(String campaign_id, String session_token, String ad_session_token){
        mRequestQueue = Volley.newRequestQueue(context);
        RequestFuture<String> future = RequestFuture.newFuture();
        mStringRequest = new StringRequest(Request.Method.POST, baseUrl+"/campaign/"+campaign_id+"/finish_ad", future, future) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("session_token", session_token);
                params.put("ad_session_token", ad_session_token);
                return params;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    String errorStr = null;
                    try {
                        errorStr = new String(volleyError.networkResponse.data, HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
                    } catch (UnsupportedEncodingException ex) {
                        return new VolleyError(ex.getMessage());
                    }
                    return new VolleyError(errorStr);
                }
                return volleyError;
            }
        };
        mRequestQueue.add(mStringRequest);
        String message = "";
        try{
            String response = future.get();
            try {
                JSONObject jSONObject = new JSONObject(response);

                // Only the message is read from this reply; the balance cached in balanceHolder is
                // not touched here.
                message = jSONObject.getString("message");

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }catch (InterruptedException interruptedException){
            message = interruptedException.getMessage();
            interruptedException.printStackTrace();
        }catch (ExecutionException executionException){

            String strReply = executionException.getMessage();
            String realError = strReply.indexOf("{") >= 0 && strReply.lastIndexOf("}") > strReply.indexOf("{")
                    ? strReply.substring(strReply.indexOf("{"), strReply.lastIndexOf("}") + 1) : "";

            try {
                JSONObject jSONObject = new JSONObject(realError);
                message = jSONObject.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            executionException.printStackTrace();
        }
        mRequestQueue.stop();
        return message;
    }

    /**
     * Returns the stored token without making a request; it is null if play_ad has not yet
     * returned one.
     */
    public String getAd_session_token(){ return ad_session_token;}
}
