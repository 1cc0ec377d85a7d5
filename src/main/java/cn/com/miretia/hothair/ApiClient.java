/*
 * Wraps HTTPS calls to a JSON API whose base address comes from the "hothair.api" system property,
 * with a built-in default. Every call passes through request, which rejects any path outside a
 * fixed allow-list, adds a bearer token when one is given, sends an optional JSON body, and reads
 * the reply up to a byte cap chosen by the caller. Non-2xx replies become a Failure that carries
 * the HTTP status and the server's "error" field. json parses the reply as a JSONObject, and
 * result downloads a job's output and checks it against an expected SHA-256 hex digest before
 * returning it.
 */
package cn.com.miretia.hothair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ApiClient {
    static final String BASE = System.getProperty("hothair.api", "https://api.service.example/api/hothair/v1");

    /**
     * Commerce paths may return up to 4 MiB (4,194,304 bytes); every other path is capped at 128
     * KiB (131,072 bytes).
     */
    static int jsonLimit(String path) {
        return path.startsWith("/commerce/") ? 4 * 1024 * 1024 : 128 * 1024;
    }

    JSONObject json(String method, String path, String token, JSONObject body) throws Exception {
        return new JSONObject(new String(request(method, path, token, body, jsonLimit(path)), StandardCharsets.UTF_8));
    }

    /**
     * Throws "result_integrity" unless expectedSha256 is exactly 64 characters and matches the
     * computed digest ignoring case; a null expected value throws NullPointerException at
     * length().
     */
    byte[] result(String jobId, String token, String expectedSha256) throws Exception {
        byte[] bytes = request("GET", "/jobs/" + safe(jobId) + "/result", token, null, 12 * 1024 * 1024);
        StringBuilder actual = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as "ff"
            // rather than a sign-extended value.
            actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        if (expectedSha256.length() != 64 || !actual.toString().equalsIgnoreCase(expectedSha256)) {
            throw new IOException("result_integrity");
        }
        return bytes;
    }

    static String safe(String id) {
        // Allows only 1 to 100 letters, digits, underscores or hyphens, so the id cannot add
        // slashes or extra path segments.
        if (id == null || !id.matches("[a-zA-Z0-9_-]{1,100}")) throw new IllegalArgumentException("Invalid job ID");
        return id;
    }

    byte[] request(String method, String path, String token, JSONObject body, int maxBytes) throws Exception {
        // For example, "/jobs/abc/result" and "/commerce/coupons/x1/claim" pass, but "/jobs/a/b"
        // throws before any connection is opened.
        if (!path.matches("/(devices|health|jobs(/[a-zA-Z0-9_-]{1,100}(/(result|cancel))?)?|"
                + "commerce/(catalog|me|providers(/[a-zA-Z0-9_-]{1,100})?|bookings(/[a-zA-Z0-9_-]{1,100}/status)?|"
                + "quotes|coupons(/[a-zA-Z0-9_-]{1,100}(/claim)?)?|attribution))")) throw new IllegalArgumentException("Invalid API path");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(BASE + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(45000);
        // A 3xx reply is not followed, so it falls into the non-2xx branch below and throws
        // Failure.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json, image/jpeg");
        if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(data); }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // This default is kept when the error body is absent, is not JSON, exceeds 16 KiB,
                // or has no "error" key.
                String error = "network_error";
                InputStream raw = connection.getErrorStream();
                if (raw != null) {
                    try { error = new JSONObject(new String(read(raw, 16 * 1024), StandardCharsets.UTF_8)).optString("error", "network_error"); }
                    catch (Exception ignored) {}
                }
                throw new Failure(status, error);
            }
            return read(connection.getInputStream(), maxBytes);
        } finally {
            // Runs on both success and thrown failure.
            connection.disconnect();
        }
    }

    static byte[] read(InputStream raw, int maxBytes) throws IOException {
        try (InputStream in = raw; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // The check runs before each write, so the buffer never exceeds maxBytes; a reply
                // of exactly maxBytes is accepted.
                if (out.size() + count > maxBytes) throw new IOException("response_too_large");
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    static final class Failure extends IOException {
        final int status;
        final String code;
        /**
         * code holds the server's error string or "network_error", and it doubles as the exception
         * message.
         */
        Failure(int status, String code) { super(code); this.status = status; this.code = code; }
    }
}
