// Stand-in for the Google Play services device service behind the App Set API: one id per app,
// kept in the app's storage, answered as a real Task that completes on the main looper.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

class DeviceAppSetIdClient implements AppSetIdClient {
    private static final String PREFS = "appset_id_service";
    private static final String KEY_ID = "app_set_id";

    private final Context mContext;

    DeviceAppSetIdClient(Context context) {
        mContext = context;
    }

    @Override
    public Task<AppSetIdInfo> getAppSetIdInfo() {
        final TaskCompletionSource<AppSetIdInfo> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String id = prefs.getString(KEY_ID, null);
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    prefs.edit().putString(KEY_ID, id).apply();
                }
                // Always SCOPE_APP here and never reset; the real service may give a
                // developer-scope id shared by the same developer's apps.
                source.setResult(new AppSetIdInfo(id, AppSetIdInfo.SCOPE_APP));
            }
        });
        return source.getTask();
    }
}
