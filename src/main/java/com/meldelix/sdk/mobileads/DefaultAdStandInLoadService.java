package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.mraid.MRAIDBridge;
import com.meldelix.sdk.mobileads.mraid.MRAIDContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;
import com.meldelix.sdk.mobileads.mraid.MRAIDSupportedFeatures;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.Map;

import org.json.JSONObject;

public class DefaultAdStandInLoadService implements AdStandInLoadService {
    private static final String LOG_TAG = DefaultAdStandInLoadService.class.getSimpleName();
    private AdConfiguration mConfiguration;
    private MRAIDWebView mMRAIDWebView;
    private MRAIDContent mMRAIDContent;

    /**
     * Set only by start; onLoaded and onFailedToLoad pass it to AdLog.m.
     */
    private Context mContext;

    public DefaultAdStandInLoadService(final AdConfiguration configuration) {
        mConfiguration = configuration;
    }

    @Override
    public void start(final Context context, final AdsDelegate delegate,
                      final ClientConfigOptions clientConfigOptions) {
        mContext = context;

        AdLog.setEnabled(true); // make sure its always enabled
        AdLog.setMemoryLogEnabled(true); // enable for the memorylog to collect them

        AdLog.m(LOG_TAG, "Before loading in MRAID Stand-In Ad", context);

        // Loads with the same context that start just stored.
        loadAd(mContext);
    }

    @Override
    public void setAdsDelegate(final AdsDelegate delegate) {

    }

    @Override
    public void loadAd(final Context context) {
        // The markup is read from the app's assets on every call, so calling loadAd again builds
        // fresh content and a fresh web view.
        mMRAIDContent = new MRAIDContent(ZMobileAdUtils.readAssetTextFile(context, "standin_ad.html"));
        // The delegate gets this service so that its load callbacks reach onLoaded and
        // onFailedToLoad below.
        mMRAIDWebView = new MRAIDWebView(context, MRAIDWebView.PlacementType.Interstitial, new StandInMRAIDDelegate(context, this));
        // The result comes back through the delegate, not as a return value.
        mMRAIDWebView.loadContent(mMRAIDContent);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void destroy() {
        if (mMRAIDWebView != null) {
            mMRAIDWebView.destroy();
        }
        // Clearing the reference lets a later destroy skip the web view, so destroy may be called
        // more than once.
        mMRAIDWebView = null;
        mConfiguration = null;
    }

    /**
     * delegate methods for whenever the MRAIDWebView finishes loading or fails to load
     */
    public void onLoaded() {
        AdLog.m(LOG_TAG, "Loaded MRAIDWebView successfully", mContext);
    }
    
    public void onFailedToLoad() {
        AdLog.m(LOG_TAG, "Failed to load MRAIDWebView.", mContext);
    }

    /**
     * Keeps its own context and service reference, both set by the constructor, and uses them for
     * feature queries and for passing on load results.
     */
    private class StandInMRAIDDelegate implements MRAIDDelegate {
        private Context mContext;
        private DefaultAdStandInLoadService mService;

        StandInMRAIDDelegate(final Context context, final DefaultAdStandInLoadService service) {
            mContext = context;
            mService = service;
        }

        @Override
        public void onLoaded(final MRAIDWebView mraidWebView) {
            AdLog.d(LOG_TAG, "Loaded Stand-In MRAIDWebView succesfully.");
            // Passes success back to the outer service, which only logs it.
            mService.onLoaded();
        }

        @Override
        public void onFailedToLoad(final MRAIDWebView mraidWebView) {
            AdLog.e(LOG_TAG, "Failed to load Stand-In MRAIDWebView.");
            // Passes failure back to the outer service; nothing is retried.
            mService.onFailedToLoad();
        }

        @Override
        public MRAIDSupportedFeatures getSupportedFeatures(final MRAIDWebView mraidWebView) {
            // A new feature set is built from the stored context on every query.
            return new MRAIDSupportedFeatures(mContext);
        }

        @Override
        public void useCustomClose(final MRAIDWebView mraidWebView, final boolean useCustomClose) {
        }

        @Override
        public void close(final MRAIDWebView mraidWebView) {
        }

        @Override
        public void openMRAID(final MRAIDWebView mraidWebView, final String url) {
        }

        @Override
        public void openURL(final MRAIDWebView mraidWebView, final String url) {
        }

        @Override
        public void toast(final MRAIDWebView mraidWebView, final String text, final int length) {              
        }

        @Override
        public void credit(final MRAIDWebView mraidWebView, final String commerceId, final String currencyId) {
        }

        @Override
        public void proceed(final MRAIDWebView mraidWebView) {
        }

        @Override
        public boolean playVideo(final MRAIDWebView mraidWebView, final String videoUrl, final PlayVideoCallback playVideoCallback) {
            // This callback and the other boolean ones below return false without acting on the
            // request.
            return false;
        }

        @Override
        public void reportAdConsent(final JSONObject jsonObject) {
        }

        @Override
        public boolean showView(final MRAIDWebView mraidWebView, final View view) {
            return false;
        }

        @Override
        public void hideView(final MRAIDWebView mraidWebView, final View adsOverlayView) {
        }

        @Override
        public boolean resize(final MRAIDWebView mraidWebView, final JSONObject options, MRAIDBridge bridge) {
            return false;
        }

        @Override
        public boolean expand(final MRAIDWebView mraidWebView) {
            return false;
        }

        @Override
        public void collapse(final MRAIDWebView mraidWebView) {
        }

        @Override
        public void report(MRAIDWebView mraidWebView, String reportEvent, JSONObject params) {

        }

        @Override
        public boolean showFacebookRequestDialog(Map<String, String> params, FacebookRequestDialogCallback callback) {
            return false;
        }
    }
}
