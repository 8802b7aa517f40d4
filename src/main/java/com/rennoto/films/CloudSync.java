/*
 * Keeps the app's link to a studio backend on a workers.dev host and sends it signed JSON
 * requests. A private SharedPreferences file stores the base origin, a connected flag and a cached
 * state blob. join validates an invite and, on an ok reply, marks the origin connected; request
 * then calls the permitted operations on that origin. Each call signs a canonical string with a
 * per-device EC key from the Android keystore and sends the result as headers, and fail turns
 * exceptions into a fixed set of error codes. Calls do blocking network I/O, and IO provides a
 * single background thread.
 */
package com.rennoto.films;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class CloudSync {
    private static final String ALIAS = "rennoto-sync-device-v1";
    /**
     * Byte cap shared by saved state and response bodies: 900000 bytes.
     */
    private static final int LIMIT = 900000;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Single-thread executor, so tasks submitted to it run one at a time in submission order.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private final SharedPreferences prefs;

    CloudSync(Context context) {
        prefs = context.getSharedPreferences("rennoto_cloud_v1", Context.MODE_PRIVATE);
    }

    String base() { return prefs.getString("url", ""); }
    boolean connected() { return prefs.getBoolean("connected", false); }
    String state() { return prefs.getString("state", "{}"); }
    /**
     * Stores state only when it is at most LIMIT UTF-8 bytes and parses as a JSON object. It
     * returns false otherwise, or when the commit fails.
     */
    boolean saveState(String value) {
        if (value == null || value.getBytes(StandardCharsets.UTF_8).length > LIMIT) return false;
        try { new JSONObject(value); } catch (JSONException ignored) { return false; }
        return prefs.edit().putString("state", value).commit();
    }
    /**
     * commit is synchronous, so a failed write surfaces as state_save_failed instead of an origin
     * that is silently lost.
     */
    private void setBase(String url, boolean ready) throws IOException {
        if (!prefs.edit().putString("url", url).putBoolean("connected", ready).commit()) {
            throw new IOException("state_save_failed");
        }
    }

    static String origin(String value) throws Exception {
        if (value == null || value.length() > 160) throw new IOException("invalid_origin");
        // A malformed string throws URISyntaxException, which fail reports as network_unavailable.
        URI uri = new URI(value.trim());
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null
                || uri.getPort() != -1 || uri.getRawQuery() != null || uri.getRawFragment() != null
                || uri.getRawPath() != null && !uri.getRawPath().isEmpty() && !"/".equals(uri.getRawPath())) {
            throw new IOException("invalid_origin");
        }
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        // At least two labels must come before workers.dev, so one.workers.dev fails and
        // team.one.workers.dev passes.
        if (!host.matches("^[a-z0-9][a-z0-9-]*(\\.[a-z0-9][a-z0-9-]*)+\\.workers\\.dev$")) {
            throw new IOException("invalid_origin");
        }
        return "https://" + host;
    }

    /**
     * URL-safe Base64 with no padding or line breaks, so values fit in headers. 16 random bytes
     * become 22 characters, and a SHA-256 digest becomes 43.
     */
    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
    private static String hash(byte[] bytes) throws Exception {
        return b64(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
    private static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count]; RANDOM.nextBytes(bytes); return bytes;
    }

    /**
     * Returns the entry for ALIAS. If none exists, it first generates a P-256 signing key pair in
     * the Android keystore, which persists and is reused by every later call.
     */
    private KeyStore.Entry keys() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(false).build());
            generator.generateKeyPair();
        }
        return store.getEntry(ALIAS, null);
    }

    /**
     * Reads and closes the whole stream. A null stream gives an empty body, and growing past LIMIT
     * bytes aborts with response_limit.
     */
    private static byte[] readBound(InputStream input) throws IOException {
        if (input == null) return new byte[0];
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = source.read(buffer)) > -1) {
                if (output.size() + count > LIMIT) throw new IOException("response_limit");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    // Converts a DER-encoded ECDSA signature into the raw 64-byte r||s form.
    private static byte[] plainSignature(byte[] der) throws IOException {
        // A P-256 DER signature is a SEQUENCE of two INTEGERs. The short-form length byte must
        // cover exactly the rest of the array, so any long-form length is rejected.
        if (der.length < 8 || der.length > 74 || der[0] != 0x30
                || Byte.toUnsignedInt(der[1]) + 2 != der.length) {
            throw new IOException("invalid_signature");
        }
        byte[] output = new byte[64]; int index = 2;
        for (int part = 0; part < 2; part++) {
            if (index + 2 > der.length || der[index++] != 0x02) {
                throw new IOException("invalid_signature");
            }
            int length = Byte.toUnsignedInt(der[index++]);
            if (length < 1 || length > 33 || index + length > der.length) {
                throw new IOException("invalid_signature");
            }
            // A 33-byte integer carries a leading zero that keeps it positive. That byte must be
            // zero and is dropped.
            int padding = length == 33 ? 1 : 0;
            if (padding == 1 && der[index] != 0) throw new IOException("invalid_signature");
            // Right-aligns each value in its 32-byte half, so r ends at index 32 and s at 64. A
            // 31-byte r lands in bytes 1 to 31, and byte 0 stays zero.
            System.arraycopy(der, index + padding, output, 32 * (part + 1) - (length - padding),
                    length - padding);
            index += length;
        }
        // Any bytes left after s make the signature invalid.
        if (index != der.length) throw new IOException("invalid_signature");
        return output;
    }

    /**
     * Signs and posts one JSON body to origin plus path, and returns the parsed reply with the
     * HTTP status added under status.
     */
    private JSONObject call(String origin, String path, JSONObject body, boolean includeDevice) throws Exception {
        KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry) keys();
        byte[] publicKey = key.getCertificate().getPublicKey().getEncoded();
        // The key is added before serialization, so it is covered by the body hash.
        if (includeDevice) body.put("pub", b64(publicKey));
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        // chat/send bodies may reach 360000 bytes; every other path is capped at 64000.
        int limit = path.equals("/v1/chat/send") ? 360000 : 64000;
        if (payload.length > limit) throw new IOException("request_limit");
        String time = String.valueOf(System.currentTimeMillis());
        String nonce = b64(randomBytes(16));
        // The signature covers the version tag, method, origin, path, millisecond time, nonce and
        // body hash. Changing any of them, or the body, changes the signed string.
        String canonical = String.join("\n", "AF1", "POST", origin, path, time, nonce, hash(payload));
        Signature sign = Signature.getInstance("SHA256withECDSA");
        sign.initSign(key.getPrivateKey());
        sign.update(canonical.getBytes(StandardCharsets.UTF_8));
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL(origin + path).openConnection();
        try {
            // Redirects are not followed, so the signed body goes only to the origin named in the
            // canonical string.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(9000);
            connection.setReadTimeout(14000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-AF-Time", time);
            connection.setRequestProperty("X-AF-Nonce", nonce);
            connection.setRequestProperty("X-AF-Device", hash(publicKey));
            // The keystore returns DER, which is converted to the 64-byte raw form before
            // encoding.
            connection.setRequestProperty("X-AF-Signature", b64(plainSignature(sign.sign())));
            // Declares the exact payload size up front, so the body is streamed without chunking.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            int code = connection.getResponseCode();
            // Status 400 and above carries its body on the error stream; getInputStream would
            // throw instead of returning the server's error JSON.
            byte[] response = readBound(code >= 400 ? connection.getErrorStream()
                    : connection.getInputStream());
            try {
                JSONObject object = new JSONObject(new String(response, StandardCharsets.UTF_8));
                object.put("status", code);
                return object;
            } catch (JSONException ignored) {
                // A body that is not JSON, e.g. an HTML error page, becomes ok false with
                // cloud_not_ready and the real status.
                return new JSONObject().put("ok", false).put("error", "cloud_not_ready")
                        .put("status", code);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Always fails with role_not_allowed, a code that fail passes through unchanged.
     */
    JSONObject connect(String rawOrigin, String setupCode) throws Exception {
        throw new IOException("role_not_allowed");
    }

    JSONObject join(String rawOrigin, String token) throws Exception {
        String origin = origin(rawOrigin);
        // Invite tokens must be exactly 43 URL-safe Base64 characters.
        if (token == null || !token.matches("^[A-Za-z0-9_-]{43}$")) {
            throw new IOException("invalid_invite");
        }
        // A device connected to one origin refuses invites from another; a device that is not
        // connected may switch.
        if (!base().isEmpty() && !base().equals(origin) && connected()) {
            throw new IOException("different_studio");
        }
        // The origin is stored before the call, so it stays even when redeeming fails. A connected
        // device keeps its flag.
        if (!connected()) setBase(origin, false);
        // Sends the token together with this device's public key.
        JSONObject response = call(origin, "/v1/redeem", new JSONObject().put("token", token), true);
        if (response.optBoolean("ok")) setBase(origin, true);
        return response;
    }

    JSONObject request(String operation, String input) throws Exception {
        String origin = base();
        if (origin.isEmpty()) throw new IOException("not_configured");
        List<String> ownerOperations = Arrays.asList("team", "pushConfig", "push");
        List<String> chatOperations = Arrays.asList("chat", "chat/send", "chat/image", "chat/read",
                "chat/mute", "chat/pin", "chat/pushConfig", "chat/push");
        // Chat operations pass except chat/pin; any other name passes only if it is in the owner
        // list. For example, team passes, while chat/pin and sync are refused.
        if (!chatOperations.contains(operation)
                ? !ownerOperations.contains(operation)
                : operation.equals("chat/pin"))
            throw new IOException("role_not_allowed");
        // Null input becomes an empty object. Non-JSON input throws JSONException, which fail
        // reports as network_unavailable.
        JSONObject body = new JSONObject(input == null ? "{}" : input);
        JSONObject response = call(origin, "/v1/" + operation, body, false);
        // Any ok reply sets the connected flag if only the origin was stored, e.g. after a join
        // whose redeem reply was not ok.
        if (response.optBoolean("ok") && !connected()) setBase(origin, true);
        return response;
    }

    /**
     * Builds an ok false reply with status 0. Only the listed codes pass through; any other
     * message, or none, becomes network_unavailable.
     */
    static JSONObject fail(Exception error) {
        String name = error.getMessage();
        if (name == null || !name.matches("invalid_origin|invalid_invite|different_studio|role_not_allowed|not_configured|setup_code_wrong|request_limit|response_limit|state_save_failed")) {
            name = "network_unavailable";
        }
        try { return new JSONObject().put("ok", false).put("status", 0).put("error", name); }
        catch (JSONException ignored) { return new JSONObject(); }
    }
}
