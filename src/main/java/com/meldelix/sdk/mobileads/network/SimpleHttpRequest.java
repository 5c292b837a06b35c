/*
 * Offers a connectivity check and a blocking JSON POST whose outcome is a SimpleHttpResponse. That
 * response holds either the received status with its body, or an error message with status 0 when
 * an IOException stops the exchange. readAll drains and closes whichever stream the status picks,
 * decoding it as UTF-8.
 */
package com.meldelix.sdk.mobileads.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP helpers on HttpURLConnection. Calls block, so they run off the main thread.
 */
public class SimpleHttpRequest {
  private static final String LOG_TAG = SimpleHttpRequest.class.getSimpleName();
  private static final int DEFAULT_TIMEOUT_MS = 30000;

  /**
   * @return true when the device has an active, connected network.
   */
  public static boolean isDataNetworkConnected(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing service or no active network both give false.
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /**
   * Posts a JSON body with the token as a bearer Authorization header. A connection error gives a
   * response holding its message and status code 0.
   *
   * @param timeoutMs connect and read timeout; 0 or less uses 30 s.
   */
  public static SimpleHttpResponse postJson(String url, String token, String jsonBody, int timeoutMs) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      // For example, timeoutMs 0 or -5 gives 30000 ms for both the connect and the read timeout.
      int timeout = timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS;
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      if (token != null) {
        connection.setRequestProperty("Authorization", "Bearer " + token);
      }
      try (OutputStream out = connection.getOutputStream()) {
        out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
      }
      int statusCode = connection.getResponseCode();
      // Statuses of 400 and above keep their body in the error stream, which is null when there is
      // none, giving an empty body; e.g. a 404 with text "not found" gives status 404 and that
      // text.
      InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
      return new SimpleHttpResponse(statusCode, in == null ? "" : readAll(in));
    } catch (IOException e) {
      AdLog.e(LOG_TAG, "POST to " + url + " failed: " + e);
      return new SimpleHttpResponse(e.toString());
    } finally {
      if (connection != null) {
        // Disconnecting in finally frees the connection on both the success and the error path.
        connection.disconnect();
      }
    }
  }

  private static String readAll(InputStream in) throws IOException {
    // try-with-resources closes the stream even when a read throws.
    try (InputStream stream = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int count;
      while ((count = stream.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
      return out.toString("UTF-8");
    }
  }
}
