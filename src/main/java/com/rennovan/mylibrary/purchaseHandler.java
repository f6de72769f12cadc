/*
 * Sends a purchase's pending and confirm steps to a store backend as HTTP POSTs and returns the
 * server's "message" text. Each call parses the caller's PEM public key, RSA-OAEP encrypts a small
 * JSON object holding the session token, posts the key and ciphertext as form fields, then blocks
 * on a Volley future until a reply or error arrives. baseUrl, context and transaction_id are
 * static, so all instances share them: the latest constructor or setProd call picks the host for
 * every instance, and pending stores the id that getCurrentTransactionId returns.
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
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class purchaseHandler {

    /**
     * Host prefix to which "/purchase/<id>/pending" or "/purchase/<id>/confirm" is appended; it
     * holds the demo host until setProd replaces it.
     */
    static String baseUrl;
    static Context context;
    StringRequest mStringRequest;
    RequestQueue mRequestQueue;
    /**
     * Holds null until a pending reply parses with both fields, and keeps the last value across
     * calls and instances.
     */
    static String transaction_id;

    public purchaseHandler(Context context_param) {
        baseUrl = "https://api-demo.store-backend.example:8000";
        context = context_param;
    }

    /**
     * Because baseUrl is static this moves every instance to the production host, and constructing
     * another instance moves them all back to the demo host.
     */
    public void setProd(){baseUrl = "https://api.store-backend.example:8000";}

    public String getCurrentTransactionId(){return transaction_id;}

    /**
     * Returns the server's message, or an empty string when neither the reply nor the error body
     * yields one; an interrupted wait also gives an empty string, while errors from Cipher setup
     * and doFinal propagate to the caller.
     */
    public String pending(String purchaseId_param, String RSA_public_key_param, String cipher_text_param) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        String responseRes = "";

        // Strips the PEM armour and all whitespace, because the Base64 decoder rejects characters
        // outside its alphabet. The bare text is also reused in getParams to rebuild the PEM.
        String rsa_temp = RSA_public_key_param.replaceAll("(-+BEGIN PUBLIC KEY-+|-+END PUBLIC KEY-+|\n|\\s)", "");
        PublicKey rsaPublicKey = null;

        try {
            // The Base64 text decodes to a DER SubjectPublicKeyInfo structure, which is the layout
            // X509EncodedKeySpec expects.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(rsa_temp.getBytes()));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            rsaPublicKey = keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        catch (InvalidKeySpecException e2) {
            e2.printStackTrace();
        }

        // OAEP with SHA-1 adds 42 bytes of overhead, so with a 2048-bit key (a 256-byte block) at
        // most 214 bytes fit; the JSON wrapper plus token must stay under that or doFinal throws
        // IllegalBlockSizeException.
        Cipher encryptCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        encryptCipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);

        // The session token reaches the server only inside this encrypted JSON, never as a plain
        // form field.
        String mainText = "{ \"session_token\": \"" + cipher_text_param + "\" }";
        String finalCipher_text = Base64.getEncoder().encodeToString(encryptCipher.doFinal(mainText.getBytes()));


        RequestFuture<String> future = RequestFuture.newFuture();
        // A new queue is created for every call and stopped once it has answered.
        mRequestQueue = Volley.newRequestQueue(context);
        // The future is both the success and the error listener, so get() below either returns the
        // body or throws an ExecutionException wrapping the VolleyError.
        mStringRequest = new StringRequest(Request.Method.POST, baseUrl + "/purchase/" + purchaseId_param + "/pending", future, future) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Rebuilds PEM armour around the stripped key body, sending it as a single
                // unbroken Base64 line.
                params.put("RSA_public_key", "-----BEGIN PUBLIC KEY-----\n"+rsa_temp+"\n-----END PUBLIC KEY-----");
                params.put("cipher_text", finalCipher_text);
                return params;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                // Swaps in an error whose message is the raw response body so the
                // ExecutionException handler can pull the server's JSON from it; errors with no
                // response pass through unchanged.
                if(error.networkResponse!=null && error.networkResponse.data!=null){
                    String jsonError = null;
                    try {
                        // parseCharset takes the charset from the Content-Type header and falls
                        // back to ISO-8859-1 when none is given.
                        jsonError = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    } catch (UnsupportedEncodingException e) {
                        return new VolleyError(e.getMessage());
                    }
                    return new VolleyError(jsonError);
                }
                return error;
            }
        };

        mRequestQueue.add(mStringRequest);

        try {
            String response = future.get(); // this will block
            try {
                JSONObject myResponse = new JSONObject(response);
                // Reading message first matters: if it is absent, getString throws before
                // transaction_id is touched, so the previous id stays in place.
                responseRes = myResponse.getString("message");
                transaction_id = myResponse.getString("transaction_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            String error_message = e.getMessage();
            // errors without a JSON body (e.g. timeouts) carry no server message
            if (error_message != null && error_message.indexOf("{") >= 0 && error_message.lastIndexOf("}") > error_message.indexOf("{")) {
                // For a message such as "com.android.volley.VolleyError: {"message":"Sold out"}",
                // this cuts from the first '{' to the last '}', giving {"message":"Sold out"} and
                // a result of "Sold out".
                String error_temp = error_message.substring(error_message.indexOf("{"), error_message.lastIndexOf("}") + 1);
                try {
                    JSONObject myResponse = new JSONObject(error_temp);
                    responseRes = myResponse.getString("message");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
        }
        // Runs after success and after every caught failure, shutting down the dispatcher threads
        // of the queue made for this call.
        mRequestQueue.stop();
        return responseRes;
    }

    /**
     * Follows the same flow as pending against the /confirm path, but it never reads
     * transaction_id from the reply, so getCurrentTransactionId still returns the id from pending.
     */
    public String confirm(String purchaseId_param, String RSA_public_key_param, String cipher_text_param) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        String responseRes="";

        String rsa_temp = RSA_public_key_param.replaceAll("(-+BEGIN PUBLIC KEY-+|-+END PUBLIC KEY-+|\n|\\s)", "");
        PublicKey rsaPublicKey = null;

        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(rsa_temp.getBytes()));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            rsaPublicKey = keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        catch (InvalidKeySpecException e2) {
            e2.printStackTrace();
        }
        Cipher encryptCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        encryptCipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);

        String mainText = "{ \"session_token\": \"" + cipher_text_param + "\" }";
        String finalCipher_text = Base64.getEncoder().encodeToString(encryptCipher.doFinal(mainText.getBytes()));

        RequestFuture<String> future = RequestFuture.newFuture();
        mRequestQueue = Volley.newRequestQueue(context);
        mStringRequest = new StringRequest(Request.Method.POST, baseUrl + "/purchase/" + purchaseId_param + "/confirm", future, future) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("RSA_public_key", "-----BEGIN PUBLIC KEY-----\n"+rsa_temp+"\n-----END PUBLIC KEY-----");
                params.put("cipher_text", finalCipher_text);
                return params;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                if(error.networkResponse!=null && error.networkResponse.data!=null){
                    String jsonError = null;
                    try {
                        jsonError = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    } catch (UnsupportedEncodingException e) {
                        return new VolleyError(e.getMessage());
                    }
                    return new VolleyError(jsonError);
                }
                return error;
            }
        };

        mRequestQueue.add(mStringRequest);

        try {
            // Waits with no timeout of its own, so the wait ends only when Volley delivers a reply
            // or an error, such as its own request timeout.
            String response = future.get(); // this will block
            try {
                JSONObject myResponse = new JSONObject(response);
                responseRes = myResponse.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            String error_message = e.getMessage();
            // errors without a JSON body (e.g. timeouts) carry no server message
            if (error_message != null && error_message.indexOf("{") >= 0 && error_message.lastIndexOf("}") > error_message.indexOf("{")) {
                String error_temp = error_message.substring(error_message.indexOf("{"), error_message.lastIndexOf("}") + 1);
                try {
                    JSONObject myResponse = new JSONObject(error_temp);
                    responseRes = myResponse.getString("message");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
        }
        mRequestQueue.stop();
        return responseRes;

    }

}
