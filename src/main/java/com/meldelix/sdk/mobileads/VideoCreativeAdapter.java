/*
 * Plays a video line item in a VideoView that loadAd creates. loadAd registers the prepare, error
 * and completion listeners and then sets the URI. The first prepare reports the load, any error
 * reports a load failure, and completion of an incentivized video grants the credit and allows
 * closing. showAd needs loadAd to have run first, because it uses the view that loadAd made.
 * destroyAd releases that view, after which the visibility calls do nothing.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * Plays a Video creative, whose content payload is the video's URL, in a VideoView shown in the
 * container. The ad is loaded once the video is prepared. When an incentivized video completes,
 * it earns the credit and may be closed.
 */
class VideoCreativeAdapter extends BaseCreativeAdapter {

    private VideoView mVideoView;
    /**
     * True until the first prepare. It is set to false after that prepare even when no delegate is
     * set, so a delegate set later never hears a load.
     */
    private boolean mFirstLoad = true;
    /**
     * Set once playback completes and never reset, so onAdVisible does not restart a finished
     * video.
     */
    private boolean mCompleted = false;

    VideoCreativeAdapter(final LineItem lineItem,
                         final CreativeAdapterDelegate delegate,
                         final AdReportService adReportService) {
        super(lineItem, delegate, adReportService);
    }

    @Override
    public void loadAd(final Context context) {
        mVideoView = new VideoView(context);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                // The view prepares the video again when its surface is recreated; only the first
                // time counts as the load.
                if (mFirstLoad && mDelegate != null) {
                    mDelegate.onLoadedAd(VideoCreativeAdapter.this);
                }
                mFirstLoad = false;
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
                if (mDelegate != null) {
                    // Any error the player raises, including one during playback after the load,
                    // reaches the delegate as a load failure.
                    mDelegate.onFailedToLoadAd(VideoCreativeAdapter.this, "video error " + what + ", " + extra);
                }
                // Handled: the view shows no error dialog of its own.
                return true;
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mediaPlayer) {
                mCompleted = true;
                // A non-incentivized video only records its completion; the credit and the
                // permission to close go to the delegate only for incentivized ads.
                if (mAd.isIncentivized() && mDelegate != null) {
                    mDelegate.onIncentivizedAdCredit();
                    mDelegate.setCloseAllowed();
                }
            }
        });
        // Set after the listeners, so the prepare or error that follows from setting the URI finds
        // them in place.
        mVideoView.setVideoURI(Uri.parse(mContent.getPayload()));
    }

    @Override
    public void cancelLoadAd() {

    }

    @Override
    public void resetCancelFlag() {

    }

    @Override
    public void doExplicitClick() {
        // An explicit click takes the same doClick path as any other click.
        doClick();
    }

    @Override
    public void showAd(final AdContainer container) {
        mContainer = container;
        mContainer.showAd(mVideoView);
        // Playback starts as soon as the view has been handed to the container.
        mVideoView.start();
    }

    @Override
    public void destroyAd() {
        // Same as ImageCreativeAdapter: stop, detach, and make a repeated call a no-op.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            ViewGroup adParentView = (ViewGroup) mVideoView.getParent();
            if (adParentView != null) {
                adParentView.removeView(mVideoView);
            }
            // Cleared so that a repeated destroyAd skips the teardown and the visibility calls see
            // no view.
            mVideoView = null;
        }
        super.destroyAd();
    }

    /**
     * Resumes playback, unless the video has already completed.
     */
    @Override
    public void onAdVisible() {
        if (mVideoView != null && !mCompleted) {
            mVideoView.start();
        }
    }

    @Override
    public void onAdHidden() {
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    @Override
    public View getContent() {
        // Null before loadAd and after destroyAd.
        return mVideoView;
    }
}
