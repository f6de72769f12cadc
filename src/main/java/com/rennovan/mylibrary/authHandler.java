/*
 * Talks to the login endpoints and owns the session key that the other handlers send with their
 * requests. Each request method builds a fresh Volley queue, sends one request and blocks on a
 * RequestFuture for the reply. It then stops the queue and returns the reply's message field, or
 * an empty string when none can be read. Error bodies reach the caller because parseNetworkError
 * turns the HTTP body into the error text, and the catch block cuts the JSON back out of it. The
 * session key and expiry are static; the key is also saved to private preferences so it survives
 * restarts.
 */
package com.rennovan.mylibrary;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class authHandler {

    AccountManager accountManager;

    RequestQueue mRequestQueue;
    StringRequest mStringRequest;

    /**
     * Static, so every instance uses the Context of the most recently constructed handler.
     */
    static Context context;
    static String session_key;
    static Date expired_at;
    static final String EXPIRED_AT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Shared by all instances. Each constructor resets it to the demo host and setProd switches
     * it, which affects requests made afterwards.
     */
    static String baseUrl;


    public authHandler(Context context){
        baseUrl = "https://api-demo.game-sdk.example:8000";
        authHandler.context = context;
        this.accountManager = AccountManager.get(context);

        SharedPreferences preference = context.getSharedPreferences("6uo", Context.MODE_PRIVATE);

        // Restores the key saved by an earlier login. An empty string means there is no session,
        // which protect checks before it adds a cookie.
        session_key = preference.getString("session", "");
    }

    public void setProd(){
        baseUrl = "https://api.game-sdk.example:8000";
    }

    public String protect(){
        mRequestQueue = Volley.newRequestQueue(context);
        RequestFuture<String> future = RequestFuture.newFuture();
        // A GET with no body; authentication rides only on the Cookie header built below.
        mStringRequest = new StringRequest(Request.Method.GET, baseUrl+"/login/protected", future, future) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = super.getHeaders();
                if (params == null || params.isEmpty()) {
                    params = new HashMap<String, String>();
                }
                params.put("Content-Type", "application/json");
                // With no stored key the Cookie header is left out rather than sent as session=
                // with an empty value.
                if(!"".equals(session_key)){
                    params.put("Cookie", "session="+session_key);
                }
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
            // Blocks the calling thread until Volley delivers a reply or an error.
            String response = future.get();
            try {
                JSONObject jSONObject = new JSONObject(response);

                // A reply that is not JSON, or that has no message field, leaves message empty.
                message = jSONObject.getString("message");

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }catch (InterruptedException interruptedException){
            message = interruptedException.getMessage();
            interruptedException.printStackTrace();
        }catch (ExecutionException executionException){
            // The ExecutionException message is the wrapped VolleyError's toString, so a
            // class-name prefix comes before the body. Taking the text from the first { to the
            // last } recovers the JSON: com.android.volley.VolleyError: {"message":"Invalid
            // session"} gives {"message":"Invalid session"}, and so the message Invalid session.
            // With no braces, realError is empty, new JSONObject("") throws and message stays
            // empty.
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

        // Stops this call's queue so its dispatcher threads do not outlive the request; the next
        // call builds a new queue.
        mRequestQueue.stop();
        return message;
    }

    public String login(String email, String password){
        mRequestQueue = Volley.newRequestQueue(context);
        RequestFuture<String> future = RequestFuture.newFuture();
        // A POST sending the email and password as form fields through getParams; no session
        // cookie is attached.
        mStringRequest = new StringRequest(Request.Method.POST, baseUrl+"/login/email_login", future, future) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("email_address", email);
                params.put("password", password);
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

                // The session is read before the message. A reply without a session therefore
                // returns an empty message, and SDKManager treats the login as failed while the
                // old key stays in place.
                session_key = jSONObject.getString("session");
                message = jSONObject.getString("message");

                SharedPreferences preference = context.getSharedPreferences("6uo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                // apply writes in the background, but the static field already holds the new key,
                // so the other handlers can use it at once.
                editor.putString("session", session_key);
                editor.apply();

                // Read after the session is saved, so a reply without it keeps the old expiry.
                expired_at = new SimpleDateFormat(EXPIRED_AT_PATTERN).parse(jSONObject.getString("expired_at"));

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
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
     * Stores no session key and no expiry; only the reply's message comes back.
     */
    public String signup(String email, String ID, String password, String confirm_password){
        mRequestQueue = Volley.newRequestQueue(context);
        RequestFuture<String> future = RequestFuture.newFuture();
        mStringRequest = new StringRequest(Request.Method.POST, baseUrl+"/login/email_signup", future, future) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("email_address", email);
                params.put("ID", ID);
                params.put("password", password);
                params.put("confirm_password", confirm_password);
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

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }catch (InterruptedException interruptedException){
            // Unlike the other request methods, an interrupted wait here leaves message empty
            // instead of using the exception's text.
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
     * Returns the key held in memory. It is the empty string when no login has happened and
     * nothing was saved.
     */
    public String getSessionKey(){
        return session_key;
    }

    /**
     * Requires a successful login first, because expired_at stays null until a login reply carries
     * a parsable expiry. It formats with the same pattern used for parsing, so the text has the
     * server's layout.
     */
    public String getExpiredDateToString(){
        SimpleDateFormat dateFormat = new SimpleDateFormat(EXPIRED_AT_PATTERN);
        return dateFormat.format(expired_at);
    }

    public Date getExpiredDate(){
        return expired_at;
    }
}
