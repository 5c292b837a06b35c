/*
 * Base of the ad engine calls. A subclass names the method and fills its params through setParam,
 * and callers add context, URL, debug flag, timeout and token. execute then builds the JSON body
 * and posts it on a new daemon thread. The subclass's createResult is handed to the completion
 * block on the main thread. The body, URL and token are fixed when execute is called, so settings
 * made afterwards do not reach that request.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.os.Handler;
import android.os.Looper;

import com.meldelix.sdk.mobileads.auth.ApiToken;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * One ad engine method call, sent as one JSON POST to the ad engine URL:
 * {"method", "params", "context", "debug", "clientId"}, with the session token as a bearer
 * Authorization header.
 */
public abstract class AdEngineMethodCall<R extends AdEngineResult> implements ApiCall<R> {
  private static final String LOG_TAG = AdEngineMethodCall.class.getSimpleName();

  private final String mMethod;
  private final int mClientId;
  private final JSONObject mParams = new JSONObject();
  /**
   * Not final, because copyContextParameters replaces it with the caller's object.
   */
  private JSONObject mContextParameters = new JSONObject();
  private String mAdEngineUrl;
  private boolean mDebugMode;
  private ApiToken mToken;
  /**
   * Read on the worker thread when the request is sent, not fixed when execute is called.
   */
  private int mConnectionTimeout;

  protected AdEngineMethodCall(String method, int clientId) {
    mMethod = method;
    mClientId = clientId;
  }

  /**
   * Sets one of this call's own context parameters (a String, number, boolean or JSONArray).
   */
  public void setContextParameter(String key, Object value) {
    try {
      mContextParameters.put(key, value);
    } catch (JSONException e) {
      AdLog.e(LOG_TAG, "Cannot set context parameter " + key, e);
    }
  }

  /**
   * Makes the given parameters this call's context, followed by the call's own parameters (which
   * win for a shared key).
   */
  public void copyContextParameters(JSONObject contextParameters) {
    // Merge example: own {"a":1} and given {"a":0,"b":2} leave the given object as {"a":1,"b":2}.
    // The given object is written into and then kept, so the caller sees the merge. Later
    // setContextParameter calls write into that same object.
    Iterator<String> keys = mContextParameters.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      try {
        contextParameters.put(key, mContextParameters.get(key));
      } catch (JSONException e) {
        AdLog.e(LOG_TAG, "Cannot copy context parameter " + key, e);
      }
    }
    mContextParameters = contextParameters;
  }

  /**
   * @param url the ad engine URL; with none set, the call fails without a request.
   */
  public void setAdEngineURLOverride(String url) {
    mAdEngineUrl = url;
  }

  public void setDebugMode(boolean debugMode) {
    mDebugMode = debugMode;
  }

  /**
   * @param connectionTimeout milliseconds; 0 uses the default.
   */
  public void setConnectionTimeout(int connectionTimeout) {
    mConnectionTimeout = connectionTimeout;
  }

  @Override
  public void setToken(ApiToken token) {
    mToken = token;
  }

  @Override
  public void execute(final CompletionBlock<R> completionBlock) {
    // Created here so the result is delivered on the main looper, whatever thread execute runs on.
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final String body = getRequestBody();
    final String url = mAdEngineUrl;
    final String token = mToken == null ? null : mToken.getToken();
    Thread thread = new Thread(() -> {
      // With no URL no request is made, and createResult gets a response that carries only an
      // error message.
      SimpleHttpResponse response = url == null
          ? new SimpleHttpResponse("No ad engine URL is set")
          : SimpleHttpRequest.postJson(url, token, body, mConnectionTimeout);
      // createResult runs on the worker thread, so a subclass's parsing of the answer stays off
      // the main thread.
      final R result = createResult(response);
      // The completion block always runs on the main thread, after the result has been built.
      mainHandler.post(() -> completionBlock.onComplete(result));
    }, "AdEngine-" + mMethod);
    // Daemon, so a pending request does not keep the JVM from exiting.
    thread.setDaemon(true);
    thread.start();
  }

  private String getRequestBody() {
    JSONObject request = new JSONObject();
    // If a put fails, the failure is logged and the body is still sent with the fields written
    // before it.
    try {
      request.put("method", mMethod);
      request.put("params", mParams);
      request.put("context", mContextParameters);
      request.put("debug", mDebugMode);
      request.put("clientId", mClientId);
    } catch (JSONException e) {
      AdLog.e(LOG_TAG, "Cannot write the " + mMethod + " request", e);
    }
    return request.toString();
  }

  /**
   * Sets one of this call's own parameters.
   */
  protected void setParam(String key, Object value) {
    // A value org.json rejects, such as a NaN number, is logged and its key left unset. A null
    // value removes the key.
    try {
      mParams.put(key, value);
    } catch (JSONException e) {
      AdLog.e(LOG_TAG, "Cannot set parameter " + key, e);
    }
  }
}
