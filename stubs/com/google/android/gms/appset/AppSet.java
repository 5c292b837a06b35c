// Stand-in for Google Play services' App Set API: plays the device service that hands out the App Set ID.
package com.google.android.gms.appset;

import android.content.Context;

public final class AppSet {
    private AppSet() {
    }

    public static AppSetIdClient getClient(Context context) {
        return new DeviceAppSetIdClient(context.getApplicationContext());
    }
}
