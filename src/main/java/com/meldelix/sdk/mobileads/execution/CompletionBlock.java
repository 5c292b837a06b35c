/*
 * A single-method generic callback; the type parameter R is the result type.
 */
package com.meldelix.sdk.mobileads.execution;

/**
 * Receives the result of an asynchronous call.
 */
public interface CompletionBlock<R> {
  void onComplete(R result);
}
