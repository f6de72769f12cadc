/*
 * A stand-in, not the real thing: a plain in-memory replacement for the two servers the library
 * talks to and that can't be had here, the game's SDK server (sign-up, log-in, session check,
 * balance, ad campaigns) and its store backend (purchases). It listens on 127.0.0.1 at a free port
 * in the caller's own process, answers JSON with a "message", and refuses with a 4xx status. As a
 * billing stand-in it answers unpaid unless the caller's own markPaid() has paid the transaction.
 */
package com.rennovan.mylibrary;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    static final int REWARD = 10;

    record Session(String email, Instant expiresAt) {}

    /** A refusal: its message goes back as the reply's "message" under its status. */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer server;
    private final KeyPair keys;
    private final Map<String, String> passwords = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Integer> balances = new HashMap<>();
    private final Set<String> initializedCampaigns = new HashSet<>();
    private final Map<String, String> adSessions = new HashMap<>();
    private final Map<String, String> transactions = new HashMap<>();
    private final Set<String> paidTransactions = new HashSet<>();

    private StandInServer() throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInServer start() throws IOException, GeneralSecurityException {
        return new StandInServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String publicKeyPem() {
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    public synchronized void markPaid(String transactionId) {
        paidTransactions.add(transactionId);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        int status = 200;
        JSONObject reply;
        try {
            reply = answer(exchange.getRequestURI().getPath().split("/"), form, exchange.getRequestHeaders().getFirst("Cookie"));
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = new JSONObject(Map.of("message", refusal.getMessage()));
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject(Map.of("message", "Malformed request"));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** path is the request path split at '/', so path[1] is its first segment. */
    private JSONObject answer(String[] path, Map<String, String> form, String cookie) throws Refusal, JSONException {
        JSONObject reply = new JSONObject().put("message", "Success");
        String route = path.length == 3 ? path[1] + "/" + path[2] : path.length == 4 ? path[1] + "/{}/" + path[3] : "";
        String target = path.length == 4 ? path[2] : null;
        switch (route) {
            case "login/email_signup": {
                String email = form.get("email_address");
                for (String field : new String[]{"email_address", "ID", "password", "confirm_password"}) {
                    if (form.getOrDefault(field, "").isEmpty()) {
                        throw new Refusal(400, "Missing " + field);
                    }
                }
                if (!form.get("password").equals(form.get("confirm_password"))) {
                    throw new Refusal(400, "Passwords do not match");
                }
                if (passwords.containsKey(email)) {
                    throw new Refusal(409, "Email already signed up");
                }
                passwords.put(email, form.get("password"));
                balances.put(email, 0);
                return reply;
            }
            case "login/email_login": {
                String email = form.get("email_address");
                if (!passwords.containsKey(email)) {
                    throw new Refusal(404, "Unknown email");
                }
                if (!passwords.get(email).equals(form.get("password"))) {
                    throw new Refusal(401, "Wrong password");
                }
                String session = UUID.randomUUID().toString();
                Instant expiresAt = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
                sessions.put(session, new Session(email, expiresAt));
                return reply.put("session", session).put("expired_at", expiresAt.toString());
            }
            case "login/protected":
                player(cookie == null ? null : cookie.replaceFirst("^session=", ""));
                return reply;
            case "balance/6uo":
                return reply.put("balance", balances.get(player(form.get("session_token"))));
            case "campaign/{}/initialize":
                initializedCampaigns.add(player(form.get("session_token")) + "/" + target);
                return reply;
            case "campaign/{}/play_ad": {
                String campaign = player(form.get("session_token")) + "/" + target;
                if (!initializedCampaigns.contains(campaign)) {
                    throw new Refusal(400, "Campaign not initialized");
                }
                String adSession = UUID.randomUUID().toString();
                adSessions.put(adSession, campaign);
                return reply.put("ad_session", adSession);
            }
            case "campaign/{}/finish_ad": {
                String email = player(form.get("session_token"));
                if (!(email + "/" + target).equals(adSessions.get(form.get("ad_session_token")))) {
                    throw new Refusal(400, "Unknown ad session");
                }
                adSessions.remove(form.get("ad_session_token"));
                balances.merge(email, REWARD, Integer::sum);
                return reply;
            }
            case "purchase/{}/pending": {
                String transaction = UUID.randomUUID().toString();
                transactions.put(transaction, purchaser(form));
                return reply.put("transaction_id", transaction);
            }
            case "purchase/{}/confirm":
                if (!purchaser(form).equals(transactions.get(target))) {
                    throw new Refusal(404, "Unknown transaction");
                }
                if (!paidTransactions.contains(target)) {
                    throw new Refusal(402, "Unpaid");
                }
                return reply;
            default:
                throw new Refusal(404, "Not found");
        }
    }

    /** The email of a live session, or a refusal. */
    private String player(String session) throws Refusal {
        Session found = session == null ? null : sessions.get(session);
        if (found == null || found.expiresAt().isBefore(Instant.now())) {
            throw new Refusal(401, "Not logged in");
        }
        return found.email();
    }

    /** The player whose session a purchase carries, encrypted with this server's public key. */
    private String purchaser(Map<String, String> form) throws Refusal, JSONException {
        String key = form.getOrDefault("RSA_public_key", "").replaceAll("-+(BEGIN|END) PUBLIC KEY-+|\\s", "");
        if (!key.equals(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()))) {
            throw new Refusal(400, "Unknown public key");
        }
        String plain;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            plain = new String(cipher.doFinal(Base64.getDecoder().decode(form.getOrDefault("cipher_text", ""))), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Refusal(400, "Unreadable cipher text");
        }
        return player(new JSONObject(plain).getString("session_token"));
    }
}
