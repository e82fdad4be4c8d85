/*
 * Sends JSON requests over HTTPS to one fixed root: a release query without credentials, and
 * account actions that carry a bearer session token. Both go through request(), which uses POST
 * when a body is given and GET otherwise. It does not follow redirects, uses 8 s connect and 10 s
 * read timeouts, and caps the response at 16 KiB. It turns every non-200 reply into an
 * IOException, and a 401 on an authenticated call into SessionExpired.
 */
package ru.torlanix.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class ProfileApi {
  private static final String ROOT = "https://tunnel.example/updates/tunnel/";
  /**
   * A separate subtype, so callers can catch an expired login apart from other I/O failures. It is
   * thrown only for a 401 when a token was sent.
   */
  static final class SessionExpired extends IOException {
    SessionExpired() { super("Войди в профиль снова."); }
  }

  static JSONObject getRelease() throws Exception {
    return request("android-latest.json", null, "");
  }

  static JSONObject account(String action, JSONObject body, String session) throws Exception {
    return request("account-api/" + action, body, session);
  }

  private static JSONObject request(String path, JSONObject body, String token) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(ROOT + path).openConnection();
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(10000);
    // Redirects are not followed, so any 3xx reply goes down the non-200 error path.
    connection.setInstanceFollowRedirects(false);
    try {
      // An empty token sends no Authorization header; getRelease passes "" for this reason.
      if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
      if (body != null) {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The length comes from the UTF-8 bytes, not the character count, so non-ASCII bodies are
        // sized correctly.
        connection.setFixedLengthStreamingMode(data.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(data); }
      }
      int code = connection.getResponseCode();
      if (code == 401 && !token.isEmpty()) throw new SessionExpired();
      // A non-200 body is read from the error stream, which can be null, and then the generic
      // unavailable message is used.
      try (InputStream input = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream()) {
        if (input == null) throw new IOException("Сервис временно недоступен (HTTP " + code + ").");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096]; int count;
        while ((count = input.read(buffer)) != -1) {
          // Checked before each write, so the buffer never exceeds 16384 bytes; the read that
          // would cross the limit aborts the request.
          if (output.size() + count > 16384) throw new IOException("Ответ сервера слишком большой.");
          output.write(buffer, 0, count);
        }
        JSONObject json;
        try { json = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)); }
        catch (JSONException e) { throw new IOException("Сервис временно недоступен (HTTP " + code + ")."); }
        if (code != HttpURLConnection.HTTP_OK) {
          // A server-supplied "error" string becomes the message when present.
          throw new IOException(json.optString("error", "Сервис недоступен (HTTP " + code + ")."));
        }
        return json;
      }
    } finally { connection.disconnect(); }
  }
}
