/*
 * Abstract completion callback that carries two public timing fields, authMs and callMs, next to
 * onComplete.
 */
package com.meldelix.sdk.mobileads;

/**
 * A completion block that also carries how long the auth step and the call took.
 */
public abstract class TimestampedCompletionBlock<R> {
  public long authMs;
  public long callMs;

  public abstract void onComplete(R result);
}
