/*
 * Stand-in for the studio backend on workers.dev: a small HTTPS server on this machine's loopback.
 * It checks each POST's AF1 signature (X-AF-Time, X-AF-Nonce, X-AF-Device, X-AF-Signature and the
 * body hash, as CloudSync.call signs them) against the device key that /v1/redeem was given with
 * the invite it was started with, and stores and answers what the app sends. Its key is the PKCS12
 * file named by -Dstudio.keystore (password -Dstudio.pass); the app finds it through a hosts file
 * (jdk.net.hosts.file) and a trust store holding its certificate.
 * main starts it with the invite in -Dstudio.invite, or with a new one that it prints.
 */
package com.rennoto.films;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StudioServer {
  private static final long WINDOW = 300_000L;
  private final String invite;
  private final Map<String, PublicKey> devices = new HashMap<>();
  private final Map<String, Long> nonces = new HashMap<>();
  private final Map<String, String> pushTokens = new HashMap<>(), chatTokens = new HashMap<>();
  private final Map<String, Long> readIds = new HashMap<>();
  private final Map<String, Boolean> muted = new HashMap<>();
  private final List<JSONObject> messages = new ArrayList<>();
  private final Map<Long, String> images = new HashMap<>();

  private StudioServer(String invite) { this.invite = invite; }

  public static void main(String[] args) throws Exception {
    String invite = System.getProperty("studio.invite", newInvite());
    start(443, invite);
    System.out.println("Studio stand-in on https://127.0.0.1:443, invite " + invite);
  }

  static String newInvite() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  static void start(int port, String invite) throws Exception {
    char[] pass = System.getProperty("studio.pass").toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("studio.keystore"))) {
      store.load(in, pass);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, pass);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    StudioServer studio = new StudioServer(invite);
    server.createContext("/v1/", studio::handle);
    server.start();
  }

  private static final class Refusal extends Exception {
    final int status;
    Refusal(int status, String code) { super(code); this.status = status; }
  }

  private static String hash(byte[] bytes) throws Exception {
    return Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    String reply;
    int status = 200;
    try {
      if (!"POST".equals(exchange.getRequestMethod())) throw new Refusal(405, "method_not_allowed");
      byte[] body = exchange.getRequestBody().readAllBytes();
      String path = exchange.getRequestURI().getPath();
      JSONObject input = new JSONObject(new String(body, StandardCharsets.UTF_8));
      String device = exchange.getRequestHeaders().getFirst("X-AF-Device");
      PublicKey key = devices.get(device);
      if (path.equals("/v1/redeem")) {
        key = KeyFactory.getInstance("EC").generatePublic(
            new X509EncodedKeySpec(Base64.getUrlDecoder().decode(input.getString("pub"))));
      }
      if (key == null) throw new Refusal(401, "unknown_device");
      verify(exchange, path, body, device, key);
      reply = answer(path, device, key, input).toString();
    } catch (Refusal refusal) {
      status = refusal.status;
      reply = "{\"ok\":false,\"error\":\"" + refusal.getMessage() + "\"}";
    } catch (Exception error) {
      status = 400;
      reply = "{\"ok\":false,\"error\":\"bad_request\"}";
    }
    byte[] out = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, out.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(out); }
  }

  private void verify(HttpExchange exchange, String path, byte[] body, String device, PublicKey key)
      throws Exception {
    String time = exchange.getRequestHeaders().getFirst("X-AF-Time");
    String nonce = exchange.getRequestHeaders().getFirst("X-AF-Nonce");
    String signature = exchange.getRequestHeaders().getFirst("X-AF-Signature");
    long now = System.currentTimeMillis();
    nonces.values().removeIf(seen -> seen < now - WINDOW);
    if (time == null || nonce == null || signature == null
        || Math.abs(now - Long.parseLong(time)) > WINDOW || nonces.containsKey(nonce)
        || !hash(key.getEncoded()).equals(device)) {
      throw new Refusal(401, "bad_signature");
    }
    String origin = "https://" + exchange.getRequestHeaders().getFirst("Host").toLowerCase();
    String canonical = String.join("\n", "AF1", "POST", origin, path, time, nonce, hash(body));
    Signature check = Signature.getInstance("SHA256withECDSAinP1363Format");
    check.initVerify(key);
    check.update(canonical.getBytes(StandardCharsets.UTF_8));
    if (!check.verify(Base64.getUrlDecoder().decode(signature))) throw new Refusal(401, "bad_signature");
    nonces.put(nonce, now);
  }

  private JSONObject answer(String path, String device, PublicKey key, JSONObject input)
      throws Exception {
    JSONObject ok = new JSONObject().put("ok", true);
    switch (path) {
      case "/v1/redeem":
        if (!invite.equals(input.getString("token"))) throw new Refusal(403, "invalid_invite");
        devices.put(device, key);
        return ok;
      case "/v1/team": {
        JSONArray members = new JSONArray();
        for (String id : devices.keySet()) {
          members.put(new JSONObject().put("device", id).put("push", pushTokens.containsKey(id))
              .put("chatPush", chatTokens.containsKey(id)));
        }
        return ok.put("members", members);
      }
      case "/v1/pushConfig":
      case "/v1/chat/pushConfig":
        return ok.put("enabled", true).put("config", new JSONObject()
            .put("appId", System.getProperty("studio.firebase.appId", "1:1000:android:studio"))
            .put("apiKey", System.getProperty("studio.firebase.apiKey", "studio-stand-in-key"))
            .put("projectId", System.getProperty("studio.firebase.projectId", "example-studio"))
            .put("senderId", System.getProperty("studio.firebase.senderId", "1000")));
      case "/v1/push":
        pushTokens.put(device, input.getString("token"));
        return ok;
      case "/v1/chat/push":
        chatTokens.put(device, input.getString("token"));
        return ok;
      case "/v1/chat":
        return ok.put("messages", new JSONArray(messages)).put("readId", readIds.getOrDefault(device, 0L));
      case "/v1/chat/send": {
        long id = messages.size() + 1;
        JSONObject message = new JSONObject().put("id", id).put("device", device)
            .put("text", input.optString("text")).put("at", System.currentTimeMillis())
            .put("image", input.has("image"));
        if (input.has("image")) images.put(id, input.getString("image"));
        messages.add(message);
        return ok.put("message", message);
      }
      case "/v1/chat/image": {
        String image = images.get(input.getLong("id"));
        if (image == null) throw new Refusal(404, "not_found");
        return ok.put("image", image);
      }
      case "/v1/chat/read": {
        long id = Math.max(input.getLong("id"), readIds.getOrDefault(device, 0L));
        readIds.put(device, id);
        return ok.put("readId", id);
      }
      case "/v1/chat/mute":
        muted.put(device, input.getBoolean("muted"));
        return ok.put("muted", muted.get(device));
      default:
        throw new Refusal(404, "not_found");
    }
  }
}
