/*
 * Callbacks for a creative adapter's creation and its view's creation, and for the moments just
 * before it is shown in a container, reused or destroyed; each one names the adapter.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

/**
 * An {@link AdService} that the ad slot controllers tell about the life of each creative adapter.
 */
public interface AdLifeCycleService extends AdService {

    void onBeforeDestroy(CreativeAdapter adapter);

    void onBeforeReuse(CreativeAdapter adapter);

    void onBeforeShow(CreativeAdapter adapter, AdContainer container);

    void onCreatedCreativeAdapter(Context context, CreativeAdapter adapter);

    void onCreatedView(View view, CreativeAdapter adapter);
}
