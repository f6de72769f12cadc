/*
 * Fetches the player's balance from the server and caches it as a string for later reads.
 * updateBalance follows the same blocking Volley pattern as the login calls: a fresh queue, one
 * form POST carrying the session token and a wait on the future. The queue is then stopped and the
 * reply's message is returned. getBalance only reads the cache and never contacts the server.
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

public class balanceHolder {
    RequestQueue mRequestQueue;
    StringRequest mStringRequest;

    static Context context;
    /**
     * Static and shared by all instances. Every constructor sets it to 0, so building a new
     * SDKManager clears a fetched balance until the next update.
     */
    static String balance;

    /**
     * Reset to the demo host by each constructor; setProd switches it for every instance.
     */
    static String baseUrl;

    public balanceHolder(Context context){
        baseUrl = "https://api-demo.game-sdk.example:8000";
        balanceHolder.context = context;
        balance = "0";
    }

    public void setProd(){
        baseUrl = "https://api.game-sdk.example:8000";
    }


    /**
     * The token is passed in rather than read from the auth handler, and an empty token is sent as
     * it is.
     */
    public String updateBalance(String session_token){
        mRequestQueue = Volley.newRequestQueue(context);
        RequestFuture<String> future = RequestFuture.newFuture();
        mStringRequest = new StringRequest(Request.Method.POST, baseUrl+"/balance/6uo", future, future) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                // The token travels as a form field, not as the cookie that authHandler.protect
                // uses.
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
                // The balance is read after the message. A reply with a message but no balance
                // therefore returns that message while the cache keeps its old value.
                balance = jSONObject.getString("balance");

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }catch (InterruptedException interruptedException){
            message = interruptedException.getMessage();
            interruptedException.printStackTrace();
        }catch (ExecutionException executionException){

            String strReply = executionException.getMessage();
            // Cuts the JSON body out of the wrapped error text, taking the first { through the
            // last }. Without braces, parsing fails and message stays empty.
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
        // Stops the queue this call created, ending its worker threads.
        mRequestQueue.stop();
        return message;
    }

    public String getBalance(){ return balance;}
}
