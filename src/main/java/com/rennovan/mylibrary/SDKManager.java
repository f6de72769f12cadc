/*
 * Wraps four service handlers behind one facade that the game calls with plain strings. The
 * constructor builds every handler from one Context. Each call forwards to a handler, and calls
 * that need a session read the key from the auth handler at call time, so requests made after a
 * login carry the new key. Login status lives here in memory only and starts as NEED_LOGIN on each
 * construction. The handler fields are static, so a second SDKManager replaces the handlers that
 * every instance uses.
 */
package com.rennovan.mylibrary;

import android.content.Context;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SDKManager {
    public enum Status {
        NEED_LOGIN,
        ONLINE,
        OFFLINE
    }

    /**
     * Instance state that is never saved; only the constructor and login assign it.
     */
    Status currentStatus ;

    static authHandler mauthHandler;
    static campaignHandler mcampaignHandler;
    static purchaseHandler mpurchaseHandler;
    static balanceHolder mbalanceHolder;

    public SDKManager(Context context) {
        currentStatus = Status.NEED_LOGIN;

        mauthHandler = new authHandler(context);
        mcampaignHandler = new campaignHandler(context);
        mpurchaseHandler = new purchaseHandler(context);
        mbalanceHolder = new balanceHolder(context);
    }

    /**
     * Switches each handler's shared base URL to the production host. Each handler constructor
     * sets the demo host again, so this must be called after construction and again after any
     * later construction. It returns Success unconditionally.
     */
    public String SetProd(){
        mauthHandler.setProd();
        mcampaignHandler.setProd();
        mpurchaseHandler.setProd();
        mbalanceHolder.setProd();

        return "Success";
    }

    public String getStatus(){
        if(currentStatus == Status.ONLINE){
            return "ONLINE";
        }else if(currentStatus == Status.OFFLINE){
            return "OFFLINE";
        }else{
            return "NEED_LOGIN";
        }
    }

    public String updateBalance(){
        return mbalanceHolder.updateBalance(mauthHandler.getSessionKey());
    }
    public String getBalance(){ return mbalanceHolder.getBalance();}

    public String login(String email, String password){
        String return_message = mauthHandler.login(email, password);

        // Only the exact reply Success counts as logged in. Any other message, including the empty
        // one a failed request yields, leaves NEED_LOGIN.
        if("Success".equals(return_message)){
            currentStatus = Status.ONLINE;
        }else{
            currentStatus = Status.NEED_LOGIN;
        }

        return return_message;
    }
    public String protect(){
        return  mauthHandler.protect();
    }
    public String signup(String email, String ID, String password, String confirm_password){
        return mauthHandler.signup(email, ID, password, confirm_password);
    }


    public String campaign_initialize(String campaign_id){
        return mcampaignHandler.initialize(campaign_id,mauthHandler.getSessionKey());
    }
    public String campaign_play_ad(String campaign_id){
        return mcampaignHandler.play_ad(campaign_id, mauthHandler.getSessionKey());
    }
    public String campaign_finish_ad(String campaign_id, String ad_session_token){
        return mcampaignHandler.finish_ad(campaign_id, mauthHandler.getSessionKey(), ad_session_token);
    }
    public String getAd_session_token(){ return mcampaignHandler.getAd_session_token();}

    public String purchase_pending(String item_id, String price) throws NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
        return mpurchaseHandler.pending(item_id,price, mauthHandler.getSessionKey());
    }
    public String purchase_confirm(String google_receipt) throws NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
        // The transaction id is read from the same purchase handler at call time and handed back
        // to it.
        return mpurchaseHandler.confirm(mpurchaseHandler.getCurrentTransactionId(),google_receipt,mauthHandler.getSessionKey());
    }


}
