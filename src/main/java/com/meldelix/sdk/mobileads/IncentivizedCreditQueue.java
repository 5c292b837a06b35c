/*
 * Keeps reward credits in one list and sends each through the remote service's completeActivity
 * call. A success or failure callback removes the credit and passes the outcome to the game's
 * AdsDelegate. addCredit is the only way in. Every call to it also resubmits each kept credit that
 * is not marked in progress. The in-progress flag and the submission count live on the credit
 * objects, so both persist from one submission to the next.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each reward credit until the ad engine validates it or its failure is final, and hands
 * the outcome to the game's {@link AdsDelegate}. The remote service applies the retry limits of
 * the configuration: it calls back a failure only once it is final, so a credit whose validation
 * ended without an answer stays here and is submitted again with the next credit that arrives.
 */
public class IncentivizedCreditQueue {
    private static final String LOG_TAG = IncentivizedCreditQueue.class.getSimpleName();

    private final Context mContext;
    private final AdRemoteService mRemoteService;
    private final AdsDelegate mAdsDelegate;
    /**
     * Credits still waiting for an answer. A credit leaves this list only through one of the two
     * callbacks set up in submit.
     */
    private final List<IncentivizedCredit> mCredits = new ArrayList<>();

    public IncentivizedCreditQueue(final Context context, final AdRemoteService remoteService,
                                   final AdsDelegate adsDelegate) {
        mContext = context;
        mRemoteService = remoteService;
        mAdsDelegate = adsDelegate;
    }

    /**
     * Keeps the credit and submits every kept credit whose validation is not in progress.
     */
    public void addCredit(final IncentivizedCredit credit) {
        // A credit that is already kept is not added twice, but the loop below still runs, so a
        // repeated call only resubmits idle credits.
        if (!mCredits.contains(credit)) {
            mCredits.add(credit);
        }
        // The loop walks a copy because a callback fired from inside completeActivity removes
        // entries from mCredits; removing from the list being iterated would throw
        // ConcurrentModificationException.
        for (IncentivizedCredit keptCredit : new ArrayList<>(mCredits)) {
            if (!keptCredit.isExpValidationReqInProgress()) {
                submit(keptCredit);
            }
        }
    }

    private void submit(final IncentivizedCredit credit) {
        // The credit is marked before the call so that a nested addCredit skips it. The count goes
        // from 0 to 1 on the first submission and from 1 to 2 on the next.
        credit.setExpValidationReqInProgress(true);
        credit.setNotificationCount(credit.getNotificationCount() + 1);
        AdLog.d(LOG_TAG, "Validating credit " + credit.getImpressionId() + ", submission " + credit.getNotificationCount());

        mRemoteService.completeActivity(mContext, credit, new CompleteActivityListener() {
            @Override
            public void onCompleteActivitySuccess(final IncentivizedReward reward) {
                mCredits.remove(credit);
                if (mAdsDelegate != null) {
                    mAdsDelegate.onRewardValidated(credit, reward);
                }
            }

            @Override
            public void onCompleteActivityFailure(final String code, final String description) {
                mCredits.remove(credit);
                if (mAdsDelegate != null) {
                    mAdsDelegate.onRewardValidationFailed(credit, code, description);
                }
            }
        });
    }
}
