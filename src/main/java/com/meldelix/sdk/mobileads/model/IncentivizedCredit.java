/*
 * Ties a reward to the line item that earned it, reading slot name and impression id from that
 * item, and keeps the mutable validation state: surface name, rounds ended without a reward and an
 * in-progress flag, all unset until their setters run.
 */
package com.meldelix.sdk.mobileads.model;

/**
 * A reward earned for one impression, waiting to be validated with the ad engine.
 */
public class IncentivizedCredit {
  private final LineItem mLineItem;
  private String mSurfaceName;
  /**
   * Starts at 0 and changes only through setNotificationCount; nothing here counts up.
   */
  private int mNotificationCount;
  private boolean mExpValidationReqInProgress;

  public IncentivizedCredit(LineItem lineItem) {
    mLineItem = lineItem;
  }

  public String getAdSlotName() {
    return mLineItem.getAdSlotName();
  }

  public String getImpressionId() {
    return mLineItem.getImpressionId();
  }

  public String getSurfaceName() {
    return mSurfaceName;
  }

  public void setSurfaceName(String surfaceName) {
    mSurfaceName = surfaceName;
  }

  /** How many validation rounds have already ended without a reward. */
  public int getNotificationCount() {
    return mNotificationCount;
  }

  public void setNotificationCount(int notificationCount) {
    mNotificationCount = notificationCount;
  }

  /** While true, a failed validation may be retried. */
  public boolean isExpValidationReqInProgress() {
    return mExpValidationReqInProgress;
  }

  public void setExpValidationReqInProgress(boolean inProgress) {
    mExpValidationReqInProgress = inProgress;
  }
}
