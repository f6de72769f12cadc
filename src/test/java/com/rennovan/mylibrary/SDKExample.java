/*
 * Runs one player's whole session through SDKManager against a local StandInServer and prints each
 * reply instead of asserting it: sign-up, log-in, status and session expiry, a protected check, an
 * ad whose reward reaches the balance, and a purchase. Blocking calls go through TestHost.call,
 * while plain getters are read directly.
 */
package com.rennovan.mylibrary;

import static com.rennovan.mylibrary.TestHost.call;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library as a game calls it, against the stand-in servers: run with
 * mvn -B test -Dtest=SDKExample
 */
@RunWith(RobolectricTestRunner.class)
public class SDKExample {
    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            // startSdk reads the server's port, so the server must already be running; the finally
            // stops it even when a call throws.
            SDKManager sdk = TestHost.startSdk(server);
            print("signup", call(() -> sdk.signup("player@example.com", "player1", "secret", "secret")));
            print("login", call(() -> sdk.login("player@example.com", "secret")));
            print("getStatus", sdk.getStatus());
            print("session expires", SDKManager.mauthHandler.getExpiredDateToString());
            print("protect", call(sdk::protect));
            print("updateBalance", call(sdk::updateBalance));
            print("getBalance", sdk.getBalance());
            print("campaign_initialize", call(() -> sdk.campaign_initialize("42")));
            print("campaign_play_ad", call(() -> sdk.campaign_play_ad("42")));
            print("getAd_session_token", sdk.getAd_session_token());
            // The ad session token read after play_ad is handed back to finish_ad, and the balance
            // is refreshed with updateBalance before getBalance is read again.
            print("campaign_finish_ad", call(() -> sdk.campaign_finish_ad("42", sdk.getAd_session_token())));
            print("updateBalance", call(sdk::updateBalance));
            print("getBalance", sdk.getBalance());
            // Both purchase calls take this server's own public key, and nothing here calls
            // markPaid, so purchase_confirm prints the Unpaid refusal.
            print("purchase_pending", call(() -> sdk.purchase_pending("sword", server.publicKeyPem())));
            print("purchase_confirm", call(() -> sdk.purchase_confirm(server.publicKeyPem())));
        } finally {
            server.stop();
        }
    }

    private static void print(String call, String reply) {
        System.out.println(call + ": " + reply);
    }
}
