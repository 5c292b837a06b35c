/*
 * Builds ad-engine calls for ad selection, event reporting and reward validation, and hands each
 * outcome back through listener callbacks. Every call goes through callAdEngine, which merges
 * global and per-request targeting into one JSON context, then callApi, which gets a session
 * token, runs the call, and repeats it once with the refresh flag set on auth errors. Ad selection
 * can retry with growing delays and passes timing data to the optional report service. Reward
 * validation retries on its own schedule, driven by server error flags and two configuration
 * limits. start must run before any call, since it stores the context, creates the main-looper
 * handler for delayed retries and reads the user agent.
 */
package com.meldelix.sdk.mobileads;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.AdEngineResult;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityCall;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityResult;
import com.meldelix.sdk.mobileads.adengine.ReportCall;
import com.meldelix.sdk.mobileads.adengine.ReportResult;
import com.meldelix.sdk.mobileads.adengine.SelectAdsCall;
import com.meldelix.sdk.mobileads.adengine.SelectAdsResult;
import com.meldelix.sdk.mobileads.auth.AbstractAuthCallback;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.auth.AuthProvider;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedSelectAdsCause;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DefaultAdRemoteService implements AdRemoteService {
  
  /**
   * Callback for ad selection that carries, besides the result, the request data and timings, so
   * the caller can report metrics once the final outcome is known.
   */
  protected interface SelectAdsInternalListener {
    public void onSuccess(@NonNull SelectAdsResult result,
        @NonNull List<String> slotNames,
        @NonNull String requestId,
        @NonNull AdTargetingParameters targetingParamOverrides,
        long callMs,
        long authMs,
        long selectAdsStartTime,
        long prepareSelectAdsTime,
        int retriesCounter);

    /**
     * Failure variant; it receives the cause that getFailedAdsCause computed for the last attempt.
     */
    public void onFailure(@NonNull SelectAdsResult result,
        @NonNull List<String> slotNames,
        @NonNull String requestId,
        @NonNull AdTargetingParameters targetingParamOverrides,
        long callMs,
        long authMs,
        long selectAdsStartTime,
        long prepareSelectAdsTime,
        int retriesCounter,
        FailedSelectAdsCause failedSelectAdsCause);
  }
  private static final String LOG_TAG = DefaultAdRemoteService.class.getSimpleName();
  protected final AdConfiguration mConfiguration;
  /**
   * Null means no override. callAdEngine copies it onto every call, so a change applies to calls
   * made afterwards.
   */
  protected String mAdEngineUrlOverride;
  protected AuthProvider mAuthProvider;
  /**
   * Optional: every use is null-checked, so reporting is skipped until setReportService runs.
   */
  protected AdReportService mReportService;
  /**
   * Shared by all calls and written into each request's context before any per-request overrides.
   */
  protected final AdTargetingParameters mGlobalTargetingParameters;

  protected Context mContext;
  /**
   * Created in start and cleared in destroy; it runs the delayed retries for both reward
   * validation and ad selection.
   */
  protected Handler mMainHandler;
  protected int mClientId;
  protected String mUnityVersion;
  /**
   * Read once in start and sent as device.userAgent with every ad selection.
   */
  protected String mUserAgent;

  private static final int E_W2E_EXCEEDED_LIMIT_FOR_TIME_PERIOD = 40961;
  private static final int E_W2E_REWARD_CLAIMED = 40964;

  /**
   * Only stores references here; the context, handler and user agent stay unset until start.
   */
  DefaultAdRemoteService(@NonNull AuthProvider authProvider,
                         @NonNull AdConfiguration adConfiguration,
                         int clientId,
                         @NonNull AdTargetingParameters adTargetingParameters,
                         @Nullable String adEngineUrlOverride, String unityVersion) {
    this.mConfiguration = adConfiguration;
    this.mGlobalTargetingParameters = adTargetingParameters;
    this.mAdEngineUrlOverride = adEngineUrlOverride;
    this.mAuthProvider = authProvider;
    this.mClientId = clientId;
    this.mUnityVersion = unityVersion;
  }

  @Override
  public void setReportService(@NonNull AdReportService reportService) {
    this.mReportService = reportService;
  }

  @Override
  public void setAdsDelegate(@Nullable AdsDelegate delegate) {
    // no default implementation
  }

  @Override
  public void setAdEngineUrlOverride(@Nullable String urlOverride) {
    this.mAdEngineUrlOverride = urlOverride;
  }

  @Override
  public void start(@NonNull Context context, @NonNull AdsDelegate delegate, @NonNull ClientConfigOptions options) {
    this.mContext = context;
    // Bound to the context's main looper, so delayed retries run on the main thread.
    this.mMainHandler = new Handler(context.getMainLooper());
    this.mUserAgent = getDefaultUserAgent(this.mContext);
    if (this.mReportService != null) {
      // The session start is reported only if a report service was set before start.
      this.mReportService.reportMobileSessionStart(mUnityVersion);
    }
  }

  @Override
  public void pause() {
    // nothing to do here
  }

  @Override
  public void resume() {
    // nothing to do here
  }

  @Override
  public void destroy() {
    //Cancel any pending runnables if any.
    if (this.mMainHandler != null) {
      this.mMainHandler.removeCallbacksAndMessages(null); //passing null as token will cause the remove all the pending runnables and messages.
      this.mMainHandler = null;
    }
    // Global targeting is cleared too, so parameters added before destroy are not sent with calls
    // made after it.
    removeAllGlobalContextParameters();
  }

  @Override
  public void selectAds(@NonNull List<String> slotNames,
                        @NonNull String requestId,
                        @Nullable AdTargetingParameters targetingParamOverrides,
                        int maxLineItems,
                        @Nullable final SelectAdsListener listener) {
    // Public entry passes connection timeout 0, retry false and zero retries, so
    // handleSelectAdsInternalResult hands the first outcome straight to the listener.
    selectAdsInternal(slotNames, requestId, targetingParamOverrides, maxLineItems, 0, false, 0, 0, new SelectAdsInternalListener() {
      // Shared tail of success and failure; a null listener skips everything, including the
      // configuration update from the user session.
      private void onComplete(@NonNull SelectAdsResult result, @NonNull List<String> slotNames, @NonNull String requestId) {
        if (listener == null) {
          return;
        }
        updateAdConfigurationFromUserSession();
        Map<String, AdSlotResult> adSlotResultMap = result.getAds();
        // Parallel interstitial listeners get the slot names and the slot-to-result map; any other
        // listener gets only the map's values as a list, without the slot keys.
        if (listener instanceof ParallelInterstitialController.PALSelectAdsListener) {
          ((ParallelInterstitialController.PALSelectAdsListener) listener).onSelectAdsComplete(slotNames, requestId, adSlotResultMap);
        } else {
          listener.onSelectAdsComplete(requestId, new ArrayList<AdSlotResult>(adSlotResultMap.values()));
        }
      }

      @Override
      public void onFailure(@NonNull SelectAdsResult result, @NonNull List<String> slotNames, @NonNull String requestId, @NonNull AdTargetingParameters targetingParamOverrides, long callMs, long authMs, long selectAdsStartTime, long prepareSelectAdsTime, int retriesCounter, FailedSelectAdsCause failedSelectAdsCause) {
        // selectAdsStartTime is set anew by each selectAdsInternal call, so totalMs covers only
        // the final attempt; for example, a start at 1000 and a finish at 1450 give 450.
        long totalMs = System.currentTimeMillis() - selectAdsStartTime;
        // The listener is notified before logging and reporting, so the report service sees the
        // failure after the caller does.
        onComplete(result, slotNames, requestId);
        AdLog.d(LOG_TAG,
            "selectAds failed for requestId: " + requestId +
                " targetingParamOverrides: " + targetingParamOverrides +
                " slotNames: " + Arrays.toString(slotNames.toArray()) +
                " and error message: " + result.getErrorMessage());
        reportSelectAdsFailure(slotNames, requestId, totalMs, callMs, authMs, prepareSelectAdsTime, failedSelectAdsCause, result);
      }

      @Override
      public void onSuccess(@NonNull SelectAdsResult result, @NonNull List<String> slotNames, @NonNull String requestId, @NonNull AdTargetingParameters targetingParamOverrides, long callMs, long authMs, long selectAdsStartTime, long prepareSelectAdsTime, int retriesCounter) {
        long totalMs = System.currentTimeMillis() - selectAdsStartTime;
        onComplete(result, slotNames, requestId);
        AdLog.d(LOG_TAG,
          "selectAds succeeded for requestId: " + requestId +
            " targetingParamOverrides: " + targetingParamOverrides +
            " and slotNames: " + Arrays.toString(slotNames.toArray()));
        // dataMs is passed as 0 on this path.
        reportSelectAdsSuccess(slotNames, requestId, totalMs, callMs, authMs, prepareSelectAdsTime, 0);
      }
    });
  }

  @Override
  public void completeActivity(@NonNull Context context, @NonNull IncentivizedCredit credit, @NonNull CompleteActivityListener listener) {
    // The first attempt uses counter 0, so it waits the configured initial delay rather than a
    // backoff delay.
    scheduleRetryForCompleteActivity(context, credit, listener, 0);
  }

  @Override
  public void reportEvents(@NonNull final List<AdEvent> events, @NonNull final ReportEventsListener listener) {
    // Uses the context stored by start; event reports carry no targeting overrides.
    final ReportCall call = new ReportCall(this.mContext, events, mClientId);
    this.<ReportResult>callAdEngine(call, null, new TimestampedCompletionBlock<ReportResult>() {
      @Override
      public void onComplete(ReportResult result) {
        // The listener gets the same events list either way; on failure the result also says
        // whether the caller should retry.
        if (result.isSuccess()) {
          listener.onReportedEvents(events);
        } else {
          listener.onFailedToReportEvents(events, result.shouldRetry(), result.getErrorMessage());
        }
      }
    });
  }

  @Override
  public void addGlobalContextParameter(@NonNull String key, @NonNull AdTargetingValue value) {
    // The annotations are not enforced at runtime, so these checks fail fast before the shared
    // parameters are touched.
    if (key == null) {
      throw new NullPointerException("key == null");
    }
    if (value == null) {
      throw new NullPointerException("value == null");
    }
    mGlobalTargetingParameters.add(key, value);
  }

  @Override
  public void removeGlobalContextParameter(@NonNull String key) {
    if (key == null) {
      throw new NullPointerException("key == null");
    }
    mGlobalTargetingParameters.remove(key);
  }

  @Override
  public void removeAllGlobalContextParameters() {
    mGlobalTargetingParameters.removeAll();
  }

  protected <Result extends AdEngineResult> void callAdEngine(@NonNull AdEngineMethodCall<Result> methodCall,
                                                              @Nullable AdTargetingParameters targetingParamOverrides,
                                                              @NonNull TimestampedCompletionBlock<Result> listener) {
    // The context is rebuilt for each call: globals are written first, then any per-request
    // overrides go into the same object.
    final JSONObject jsonObject = new JSONObject();
    mGlobalTargetingParameters.addToJSON(jsonObject);
    if (targetingParamOverrides != null) {
      targetingParamOverrides.addToJSON(jsonObject);
    }
    methodCall.copyContextParameters(jsonObject);
    methodCall.setAdEngineURLOverride(this.mAdEngineUrlOverride);
    // Debug mode follows whether logging is enabled.
    methodCall.setDebugMode(AdLog.isEnabled());
    // Starts without the refresh flag, so at most one refreshed repeat can follow.
    callApi(methodCall, false, listener);
  }

  private <Result extends AdEngineResult> void callApi(final ApiCall<Result> call,
                                                       final boolean forceAnonAuthRefresh,
                                                       final TimestampedCompletionBlock<Result> listener) {
    // Auth time runs from here to the auth callback and is stored on the completion block, where
    // onComplete implementations read it.
    final long authStartTime = System.currentTimeMillis();
    mAuthProvider.initializeUserSession(new AbstractAuthCallback(forceAnonAuthRefresh) {
      @Override
      public void onError(String message) {
        listener.authMs = System.currentTimeMillis() - authStartTime;
        if (AdLog.isEnabled()) {
          AdLog.e(LOG_TAG, "Failed to initialize session: " + message);
        }
        // An auth failure becomes a result built from the message, so listeners handle it through
        // the same isSuccess checks as any other failed call.
        listener.onComplete(call.createResult(new SimpleHttpResponse(message)));
      }

      @Override
      public void onSuccess(@NonNull AnonymousSession anonymousSession) {
        listener.authMs = System.currentTimeMillis() - authStartTime;
        final long callStartTime = System.currentTimeMillis();
        call.setToken(anonymousSession.getApiToken());
        call.execute(new CompletionBlock<Result>() {
          public void onComplete(Result result) {
            listener.callMs = System.currentTimeMillis() - callStartTime;
            // On an expired session or an auth exception, the first attempt reruns the whole
            // callApi with the flag set; the second attempt's result is passed on whatever it
            // holds, so the call executes at most twice. On the repeat, authMs and callMs are
            // overwritten with the second attempt's timings.
            if (result.hasAuthSessionExpiredError() || result.hasCoreAuthExceptionError()) {
              if (forceAnonAuthRefresh) {
                listener.callMs = System.currentTimeMillis() - callStartTime;
                listener.onComplete(result);
              } else {
                callApi(call, true, listener);
              }
            } else {
              listener.onComplete(result);
            }
          }
        });
      }
    });
  }

  private String getDefaultUserAgent(Context context){
    // Tries WebSettings first, then a WebView, then the JVM property.
    String defaultUserAgent = "";
    // WebSettings.getDefaultUserAgent exists from API 17 (JELLY_BEAN_MR1); older devices go
    // straight to the WebView route.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      defaultUserAgent = getDefaultUserAgentNewApi();
    }
    if (defaultUserAgent == null || TextUtils.isEmpty(defaultUserAgent)) {
      try {
        // A temporary WebView supplies the string and is destroyed right after; if creating or
        // reading it throws, the http.agent system property is used instead.
        WebView webView = new WebView(context);
        defaultUserAgent = webView.getSettings().getUserAgentString();
        webView.destroy();
      } catch (Exception e) {
        if (AdLog.isEnabled()) {
          AdLog.e(LOG_TAG, "Could not get default user agent from WebView", e);
        }
        defaultUserAgent = System.getProperty("http.agent");
      }
    }
    return defaultUserAgent;
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  private String getDefaultUserAgentNewApi() {
    try {
      // Returns null on any exception so the caller falls back to the WebView route.
      return WebSettings.getDefaultUserAgent(this.mContext);
    } catch (Exception e) {
      if (AdLog.isEnabled()) {
        AdLog.e(LOG_TAG, "Could not get default user agent from WebSettings", e);
      }
      return null;
    }
  }

  private void scheduleRetryForCompleteActivity(@NonNull final Context context,
                                                @NonNull final IncentivizedCredit credit,
                                                @NonNull final CompleteActivityListener listener,
                                                final int counter) {
    // Counter 0 uses the initial delay; later attempts use base^counter seconds and ignore the
    // initial delay, e.g. base 2 gives 2 s, 4 s and 8 s for counters 1 to 3.
    double delaySeconds = this.mConfiguration.getIncentivizedCreditValidationInitialDelayInSeconds();
    double retryDelayBase = this.mConfiguration.getIncentivizedCreditValidationRetryDelayBase();
    if (counter > 0) {
      delaySeconds = Math.pow(retryDelayBase, counter);
    }
    // Fractions survive until this truncation: 1.5 s becomes 1500 ms and 0.0004 s becomes 0 ms.
    final long delayMs = (long)(1000.0 * delaySeconds);
    if (AdLog.isEnabled()) {
      AdLog.d(LOG_TAG, "Scheduling completeActivityInternal for attempt:" + counter
          + " with a delay of: " + delaySeconds
          + " and delayMs of: " + delayMs
          + " notification count: " + credit.getNotificationCount());
    }
    // Runs on the main looper; destroy removes any attempt still pending.
    this.mMainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        completeActivityInternal(context, credit, listener, counter);
      }
    }, delayMs);
  }

  private void completeActivityInternal(final @NonNull Context context,
                                        final @NonNull IncentivizedCredit credit,
                                        final @NonNull CompleteActivityListener listener,
                                        final int counter) {
    // A new call is built for each attempt, so every retry sends the credit as it stands at that
    // moment.
    final CompleteActivityCall call = new CompleteActivityCall(context, credit, mClientId);
    final String adSlotName = credit.getAdSlotName();
    final String impressionId = credit.getImpressionId();
    if (this.mReportService != null) {
      // The started event is reported on every attempt, retries included.
      this.mReportService.reportActivityRewardValidationStarted(adSlotName, impressionId);
    }
    callAdEngine(call, null, new TimestampedCompletionBlock<CompleteActivityResult>() {

      @Override
      public void onComplete(CompleteActivityResult result) {
        if (result.isSuccess()) {
          // A successful response without a reward is treated as a validation failure, and its
          // details are read from the server errors.
          if (result.getReward() != null) {
            if (mReportService != null) {
              mReportService.reportActivityRewardValidationSuccess(adSlotName, impressionId);
            }
            listener.onCompleteActivitySuccess(result.getReward());
          } else {
            if (mReportService != null) {
              mReportService.reportActivityRewardValidationFailed(adSlotName, impressionId);
            }
            // These defaults stay when the error array is empty or absent; code -1 lies below the
            // excluded range, so it counts as retryable by code.
            String errorDescription = "Unknown error";
            int errorCode = -1;
            boolean shouldRetry = false;
            boolean shouldRetryEnabled = false;
            try {
              JSONArray errorArray = result.getErrors();
              if (errorArray != null && errorArray.length() > 0) {
                // Only the first error is read. A missing code gives 0 through optInt, and a
                // missing description throws after the code is read, so both retry flags stay
                // false.
                JSONObject jsonObject = errorArray.getJSONObject(0);
                errorCode = jsonObject.optInt("code");
                errorDescription = jsonObject.getString("description");
                shouldRetry = jsonObject.optBoolean("shouldRetry", false);
                shouldRetryEnabled = jsonObject.optBoolean("shouldRetryEnabled", false);
              }
            } catch (JSONException ex) {
              if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Unexpected format of error message");
              }
            }
            // Returning here skips the clearing of the in-progress flag at the end, and
            // shouldRetryForCompleteActivity needs that flag still set on the next attempt.
            if (shouldRetryForCompleteActivity(shouldRetryEnabled, shouldRetry, errorCode, credit, counter)) {
              scheduleRetryForCompleteActivity(context, credit, listener, counter + 1);
              return;
            }
            // Reached only when no retry is scheduled. If the server flag is disabled or the
            // server asks to retry, only a code inside the excluded range raises the count to the
            // limit. If the flag is enabled and the server says no, the count goes to the limit
            // whatever the code. E.g. code 40962 with shouldRetryEnabled false reaches the limit
            // and fails at once.
            if (!shouldRetryEnabled || shouldRetry) {
              if (shouldRetryForCompleteActivityError(errorCode)) {
                //Don't change the counter
              } else {
                //Do not include error code.
                //Make sure to retry to get final failure.
                credit.setNotificationCount(mConfiguration.getIncentivizedCreditRetryLimit());
              }
            } else {
              //Exclude error code
              //Make sure to retry to get final failure.
              credit.setNotificationCount(mConfiguration.getIncentivizedCreditRetryLimit());
            }
            // Failure is reported only once the notification count reaches the credit retry limit;
            // below it, this attempt does not call the listener at all.
            if (credit.getNotificationCount() >= mConfiguration.getIncentivizedCreditRetryLimit()) {
              listener.onCompleteActivityFailure(Integer.toString(errorCode), errorDescription);
            }
          }
        } else {
          if (mReportService != null) {
            mReportService.reportActivityRewardValidationFailed(adSlotName, impressionId);
          }
          // Transport and auth failures are not retried here; they reach the listener only when
          // the count already meets the limit, with the error type given in place of a code.
          if (credit.getNotificationCount() >= mConfiguration.getIncentivizedCreditRetryLimit()) {
            listener.onCompleteActivityFailure(result.getErrorType(), result.getErrorMessage());
          }
        }
        // Cleared after every outcome that schedules no retry, including success.
        credit.setExpValidationReqInProgress(false);
      }
    });
  }

  private boolean shouldRetryForCompleteActivity(boolean shouldRetryEnabled,
              boolean shouldRetry, int errorCode, IncentivizedCredit credit, int counter) {
    // Two limits are in play: this validation retry limit caps scheduled attempts, while the
    // credit retry limit is compared with the notification count.
    int maxCount = mConfiguration.getIncentivizedCreditValidationRetryLimit();
    if (AdLog.isEnabled()) {
      AdLog.d(LOG_TAG, "shouldRetryForCompleteActivity for attempt:" + counter
          + " maxAttempt: " + maxCount
          +" notification count: " + credit.getNotificationCount());
    }
    // A retry needs both room under the limit and the credit still marked in progress; with limit
    // 3, counters 0, 1 and 2 each schedule another attempt, so up to four attempts run.
    if (counter < maxCount && credit.isExpValidationReqInProgress()) {
      // When the server enables its flag, its shouldRetry value decides; otherwise the error code
      // decides.
      if (shouldRetryEnabled) {
        // Retry based on server flag.
        return shouldRetry;
      }
      //fallback on shouldRetryForCompleteActivityError
      return shouldRetryForCompleteActivityError(errorCode);
    }
    return false;
  }

  /**
   * The range of error codes that doesn't retry for complete activity errors is 40961-40964
   *
   * @param errorCode - Error code return by backend.
   * @return true if the error code is outside the excluded range.
   */
  private boolean shouldRetryForCompleteActivityError(int errorCode) {
    // For example, -1 and 50000 return true, while 40962 returns false.
    return errorCode < E_W2E_EXCEEDED_LIMIT_FOR_TIME_PERIOD || errorCode > E_W2E_REWARD_CLAIMED;
  }

  private void updateAdConfigurationFromUserSession() {
    // Nothing is copied while no session exists, so earlier configuration values stay in place.
    AnonymousSession userSession = mAuthProvider.getUserSession();
    if (userSession != null) {
      // The player id is read from client storage through the context stored by start.
      this.mConfiguration.setPlayerId(userSession.getPlayerIdFromClientStorage(this.mContext));
      this.mConfiguration.setSnid(userSession.getSnid());
      this.mConfiguration.setZid(userSession.getZid());
      this.mConfiguration.setAppId(userSession.getApiToken().getAppId());
      this.mConfiguration.setClientId(mClientId);
    }
  }

  protected AdEvent.FailedSelectAdsCause getFailedAdsCause(AdEngineResult result) {
    // Connectivity is checked first, so an offline device reports Offline whatever the response
    // holds. Then come the status, the auth errors and the data; e.g. a 200 response that has data
    // but still failed reports InvalidData.
    if (!SimpleHttpRequest.isDataNetworkConnected(this.mContext)) {
      return FailedSelectAdsCause.Offline;
    }
    if (result.getHttpResponse().getStatusCode() != 200) {
      return FailedSelectAdsCause.Http;
    } else if (result.hasCoreAuthExceptionError()) {
      return FailedSelectAdsCause.AuthException;
    } else if (result.hasAuthSessionExpiredError()) {
      return FailedSelectAdsCause.AuthExpired;
    } else if (!result.hasData()) {
      return FailedSelectAdsCause.NoData;
    } else {
      return FailedSelectAdsCause.InvalidData;
    }
  }

  protected void selectAdsInternal(@NonNull final List<String> slotNames,
                                    @NonNull final String requestId,
                                    @Nullable final AdTargetingParameters targetingParamOverrides,
                                    final int maxLineItems,
                                    final int connectionTimeout,
                                    final boolean retry,
                                    final int currentRetryCount,
                                    final int maxRetries,
                                    @NonNull final SelectAdsInternalListener listener) {
    // Each attempt, retries included, restarts this clock.
    final long selectAdsStartTime = System.currentTimeMillis();
    AdLog.d(LOG_TAG,
        "selectAds called for requestId: " + requestId +
            " targetingParamOverrides: " + targetingParamOverrides +
            " and slotNames: " + (slotNames == null ? "null" : Arrays.toString(slotNames.toArray())));
    // Returns without calling the listener, so an empty slot list gets neither success nor
    // failure.
    if (slotNames == null || slotNames.size() == 0) {
      AdLog.d(LOG_TAG, "Skipping selectAds() call because slotName is null or empty");
      return;
    }
    // Preparation time covers only building the call below, not auth or network time.
    final long prepareStartTime = System.currentTimeMillis();
    final SelectAdsCall call = new SelectAdsCall(this.mContext, slotNames, requestId, mClientId);
    call.setContextParameter("device.userAgent", mUserAgent);
    call.setContextParameter("client.maxWaterfallLineItems", maxLineItems);
    call.setContextParameter("madConfiguration.version", mConfiguration.getConfigVersion());
    call.setConnectionTimeout(connectionTimeout);
    List<Long> installedList = mConfiguration.getXPromoInstalledGames();
    // The installed-games list is sent only when it is non-empty.
    if (!installedList.isEmpty()) {
      call.setContextParameter("user.gamelist", new JSONArray(installedList));
    }
    final long prepareSelectAdsTime = System.currentTimeMillis() - prepareStartTime;
    // callMs and authMs are read from this block's fields, which callApi fills in before it calls
    // onComplete.
    callAdEngine(call, targetingParamOverrides, new TimestampedCompletionBlock<SelectAdsResult>() {
      @Override
      public void onComplete(SelectAdsResult result) {
        handleSelectAdsInternalResult(result, slotNames, requestId, targetingParamOverrides,
            maxLineItems, callMs, authMs, selectAdsStartTime, prepareSelectAdsTime,
            connectionTimeout, retry, currentRetryCount, maxRetries, listener);
      }
    });
  }

  /**
   * The timings are forwarded unchanged; without a report service this does nothing.
   */
  protected void reportSelectAdsSuccess(@NonNull List<String> slotNames, @NonNull String requestId, long totalMs, long callMs, long authMs, long prepareMs, long dataMs) {
    if (this.mReportService != null) {
      this.mReportService.reportSelectAdsCompleted(slotNames, requestId, totalMs, callMs, authMs, prepareMs, dataMs);
    }
  }

  /**
   * The error message is taken from the result passed in, which is the final attempt's.
   */
  protected void reportSelectAdsFailure(@NonNull List<String> slotNames, @NonNull String requestId, long totalMs, long callMs, long authMs, long prepareMs, FailedSelectAdsCause cause, AdEngineResult result) {
    if (this.mReportService != null) {
      this.mReportService.reportSelectAdsFailed(slotNames, requestId, totalMs, callMs, authMs, prepareMs, cause, result.getErrorMessage());
    }
  }

  protected void handleSelectAdsInternalResult(@NonNull final SelectAdsResult result,
                                               @NonNull final List<String> slotNames,
                                               @NonNull final String requestId,
                                               @NonNull final AdTargetingParameters targetingParamOverrides,
                                               final int maxLineItems,
                                               final long callMs,
                                               final long authMs,
                                               final long selectAdsStartTime,
                                               final long prepareSelectAdsTime,
                                               final int connectionTimeout,
                                               final boolean retry,
                                               final int currentRetryCount,
                                               final int maxRetries,
                                               @NonNull final SelectAdsInternalListener listener) {
    // A failed result is retried only when the caller asked for retries and shouldRetry agrees;
    // the listener then waits and hears only the final outcome.
    if (!result.isSuccess()) {
      FailedSelectAdsCause failedSelectAdsCause = getFailedAdsCause(result);
      if (retry && shouldRetry(failedSelectAdsCause, currentRetryCount, maxRetries)) {
        retrySelectAdsInternal(slotNames, requestId, targetingParamOverrides, maxLineItems,
            connectionTimeout, currentRetryCount, maxRetries, listener);
        return;
      }
      //HandleFailure
      listener.onFailure(result, slotNames, requestId, targetingParamOverrides, callMs, authMs,
          selectAdsStartTime, prepareSelectAdsTime, currentRetryCount, failedSelectAdsCause);
      return;
    }
    //HandleSuccess
    listener.onSuccess(result, slotNames, requestId, targetingParamOverrides,
        callMs, authMs, selectAdsStartTime, prepareSelectAdsTime, currentRetryCount);
  }

  protected void retrySelectAdsInternal(@NonNull final List<String> slotNames,
                                        @NonNull final String requestId,
                                        @Nullable final AdTargetingParameters targetingParamOverrides,
                                        final int maxLineItems,
                                        final int connectionTimeout,
                                        final int currentRetryCount,
                                        final int maxRetries,
                                        @NonNull final SelectAdsInternalListener listener) {
    // The delay grows geometrically as initial × multiplier^(n−1) seconds for retry n; with
    // initial 0.5 and multiplier 2, retries 1, 2 and 3 wait 500, 1000 and 2000 ms.
    final int newRetryCount = currentRetryCount + 1;
    long delayMillis = 0;
    if (newRetryCount > 0) {
      delayMillis = (long) (1000 * this.mConfiguration.getSelectAdsRetryDelayInitial() * Math.pow(this.mConfiguration.getSelectAdsRetryDelayMultiplier(), newRetryCount - 1));
    }
    // Posted to the main looper, so destroy drops it with other pending work; passing retry true
    // lets later failures retry until the count limit.
    this.mMainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        selectAdsInternal(slotNames, requestId, targetingParamOverrides, maxLineItems,
            connectionTimeout, true, newRetryCount, maxRetries, listener);
      }
    }, delayMillis);
  }


  protected boolean shouldRetry(FailedSelectAdsCause failedSelectAdsCause, int currentRetryCount, int maxRetries) {
    // E.g. maxRetries 2 allows retries at counts 0 and 1, giving at most three attempts.
    if (currentRetryCount >= maxRetries) {
      return false;
    }
    // No-data and offline failures end at once; every other cause, such as HTTP, auth or
    // invalid-data failures, is retried.
    switch (failedSelectAdsCause) {
      case NoData:
      case Offline:
        return false;
      default:
        return true;
    }
  }

  protected void runOnMainThread(Runnable runnable) {
    // Uses the handler created in start.
    this.mMainHandler.post(runnable);
  }
}
