/*
 * Tests SDKManager's public calls one job at a time, each test with a fresh StandInServer and
 * SDKManager, and asserts the exact strings the calls hand back: Success, the message of a
 * refusal, or an empty string when nothing answers. Blocking calls run through TestHost.call so
 * Volley's replies can be delivered on the main looper meanwhile. State that outlives a single
 * call is checked where it lives: the static handlers on SDKManager and the handler classes, and
 * the app's private shared preferences.
 */
package com.rennovan.mylibrary;

import static com.rennovan.mylibrary.TestHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job through SDKManager as a game calls it, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class SDKManagerTest {
    private static final String EMAIL = "player@example.com";

    private StandInServer server;
    private SDKManager sdk;

    /**
     * Each test gets its own server, so accounts, sessions and balances never leak between tests;
     * startSdk must follow start because it needs the server's port.
     */
    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        sdk = TestHost.startSdk(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Both steps must return Success before any call that needs a live session; the same password
     * is used for sign-up and log-in.
     */
    private void signUpAndLogIn() throws Exception {
        assertEquals("Success", call(() -> sdk.signup(EMAIL, "player1", "secret", "secret")));
        assertEquals("Success", call(() -> sdk.login(EMAIL, "secret")));
    }

    @Test
    public void signupRefusesATakenEmailAndPasswordsThatDiffer() throws Exception {
        assertEquals("Success", call(() -> sdk.signup(EMAIL, "player1", "secret", "secret")));
        // The second sign-up reuses the email under a different ID and is refused; the third uses
        // a fresh email, so only the differing passwords can cause its refusal.
        assertEquals("Email already signed up", call(() -> sdk.signup(EMAIL, "player2", "secret", "secret")));
        assertEquals("Passwords do not match", call(() -> sdk.signup("other@example.com", "player2", "secret", "other")));
    }

    @Test
    public void loginGoesOnlineSavesTheSessionAndItsExpiry() throws Exception {
        assertEquals("NEED_LOGIN", sdk.getStatus());
        signUpAndLogIn();

        assertEquals("ONLINE", sdk.getStatus());
        String session = SDKManager.mauthHandler.getSessionKey();
        // The session key the handler holds must also be stored under the key session in the
        // private preferences file named 6uo.
        assertEquals(session, RuntimeEnvironment.getApplication()
                .getSharedPreferences("6uo", Context.MODE_PRIVATE).getString("session", null));
        // The expiry text the handler gives must equal the server's Instant text exactly, so any
        // reformatting of the expired_at value makes this fail.
        assertEquals(server.sessions.get(session).expiresAt().toString(),
                SDKManager.mauthHandler.getExpiredDateToString());

        // A refused log-in does more than return the message: it also puts the status back to
        // NEED_LOGIN.
        assertEquals("Wrong password", call(() -> sdk.login(EMAIL, "wrong")));
        assertEquals("NEED_LOGIN", sdk.getStatus());
    }

    @Test
    public void protectPassesAfterARestartWithTheSavedSession() throws Exception {
        assertEquals("Not logged in", call(sdk::protect));
        signUpAndLogIn();

        // A second SDKManager is built without logging in again, so its protect must succeed with
        // the session kept from the earlier log-in.
        SDKManager restarted = TestHost.startSdk(server);
        assertEquals("Success", call(restarted::protect));
    }

    @Test
    public void finishingAnAdCreditsTheBalanceOnlyWithItsToken() throws Exception {
        signUpAndLogIn();
        assertEquals("0", sdk.getBalance());
        assertEquals("Success", call(() -> sdk.campaign_initialize("42")));
        assertEquals("Success", call(() -> sdk.campaign_play_ad("42")));
        assertNotNull(sdk.getAd_session_token());

        // A wrong ad token is refused, and the balance read that follows proves it credited
        // nothing.
        assertEquals("Unknown ad session", call(() -> sdk.campaign_finish_ad("42", "not-the-token")));
        assertEquals("Success", call(sdk::updateBalance));
        assertEquals("0", sdk.getBalance());

        assertEquals("Success", call(() -> sdk.campaign_finish_ad("42", sdk.getAd_session_token())));
        assertEquals("Success", call(sdk::updateBalance));
        // One finished ad with the right token credits exactly REWARD, so the balance goes from 0
        // to that value.
        assertEquals(String.valueOf(StandInServer.REWARD), sdk.getBalance());

        // each call's request queue stops once it has answered
        long deadline = System.currentTimeMillis() + 5000;
        // Waits up to 5 seconds, polling every 10 ms, for every Volley NetworkDispatcher and
        // CacheDispatcher thread to end; any left running past the deadline fails the test.
        while (Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t instanceof NetworkDispatcher || t instanceof CacheDispatcher)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Volley's dispatcher threads are still running");
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void callsAnswerEmptyWhenTheServerCannotBeReached() throws Exception {
        // With the server stopped, every network call fails; each is expected to answer an empty
        // string rather than throw, and the failed log-in leaves the status at NEED_LOGIN.
        server.stop();
        assertEquals("", call(() -> sdk.signup(EMAIL, "player1", "secret", "secret")));
        assertEquals("", call(() -> sdk.login(EMAIL, "secret")));
        assertEquals("NEED_LOGIN", sdk.getStatus());
        assertEquals("", call(sdk::protect));
        assertEquals("", call(sdk::updateBalance));
        assertEquals("", call(() -> sdk.campaign_initialize("42")));
        assertEquals("", call(() -> sdk.campaign_play_ad("42")));
        assertEquals("", call(() -> sdk.campaign_finish_ad("42", "token")));
    }

    @Test
    public void purchaseIsConfirmedOnlyOncePaid() throws Exception {
        signUpAndLogIn();
        String key = server.publicKeyPem();
        assertEquals("Success", call(() -> sdk.purchase_pending("sword", key)));
        // The transaction id kept by the purchase handler after pending is the one marked paid
        // below, so the first confirm, made before markPaid, must be refused as Unpaid.
        String transaction = SDKManager.mpurchaseHandler.getCurrentTransactionId();
        assertNotNull(transaction);

        assertEquals("Unpaid", call(() -> sdk.purchase_confirm(key)));
        server.markPaid(transaction);
        assertEquals("Success", call(() -> sdk.purchase_confirm(key)));
    }

    @Test
    public void setProdMovesAllHandlersUntilTheNextConstructor() {
        // SetProd returns Success and rewrites the static baseUrl of all four handlers; the
        // purchase handler gets a different host from the other three.
        assertEquals("Success", sdk.SetProd());
        assertEquals("https://api.game-sdk.example:8000", authHandler.baseUrl);
        assertEquals("https://api.game-sdk.example:8000", campaignHandler.baseUrl);
        assertEquals("https://api.game-sdk.example:8000", balanceHolder.baseUrl);
        assertEquals("https://api.store-backend.example:8000", purchaseHandler.baseUrl);

        // Building a new SDKManager is expected to put the demo hosts back on every handler, which
        // is why TestHost.startSdk sets its URLs only after the constructor.
        new SDKManager(RuntimeEnvironment.getApplication());
        assertEquals("https://api-demo.game-sdk.example:8000", authHandler.baseUrl);
        assertEquals("https://api-demo.game-sdk.example:8000", campaignHandler.baseUrl);
        assertEquals("https://api-demo.game-sdk.example:8000", balanceHolder.baseUrl);
        assertEquals("https://api-demo.store-backend.example:8000", purchaseHandler.baseUrl);
    }
}
