/*
 * Describes a tokened call: setToken supplies the session token, execute runs the call and
 * delivers a result, and createResult maps the SimpleHttpResponse into that result, with status 0
 * marking no response.
 */
package com.meldelix.sdk.mobileads.service;

import com.meldelix.sdk.mobileads.auth.ApiToken;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

/**
 * A call to a remote API that is sent with a session token.
 */
public interface ApiCall<R> {
  void setToken(ApiToken token);

  /**
   * Sends the call off the main thread and hands the result to the block on the main looper.
   */
  void execute(CompletionBlock<R> completionBlock);

  /**
   * Builds the call's result from what was received, including a failed or missing response.
   */
  R createResult(SimpleHttpResponse response);
}
