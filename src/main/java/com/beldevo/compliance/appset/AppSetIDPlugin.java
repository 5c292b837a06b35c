/*
 * Fetches the App Set ID asynchronously through the Play services App Set client and caches its id
 * and scope in static fields, which callers poll through the getters. preLoad starts at most one
 * request at a time. The loading, loaded and failed flags track that request's progress, and the
 * task's success and failure listeners set them.
 */
package com.beldevo.compliance.appset;

import android.util.Log;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

public class AppSetIDPlugin {

    private static String TAG = "AppSetIDPlugin";

    private static boolean _loading;
    private static boolean _loaded;
    private static boolean _failed;
    private static int _scope;
    private static String _id;

    public static int getScope() {
        return _scope;
    }

    public static String getId() {
        return _id;
    }

    public static boolean isLoading() {
        return _loading;
    }

    public static boolean isLoaded() {
        return _loaded;
    }

    public static boolean isFailed() {
        return _failed;
    }

    public static void preLoad() {

        // Returns early once an id is cached, so a successful lookup happens only once. After a
        // failure _id stays null, so calling preLoad again retries.
        if (_id != null) {
            Log.d(TAG, "AppSetID is already loaded.");
            return;
        }

        if (_loading) {
            Log.d(TAG, "AppSetID plugin is loading already.");
            return;
        }

        // Clears any earlier failure before the retry, so isFailed reports only on this request.
        _failed = false;
        _loading = true;

        try {
            // Needs a current Unity activity. If it is null, the resulting exception is caught
            // below and the request is marked failed.
            AppSetIdClient client = AppSet.getClient(UnityPlayer.currentActivity.getApplicationContext());

            Task<AppSetIdInfo> task = client.getAppSetIdInfo();
            task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
				@Override
				public void onSuccess(AppSetIdInfo appSetIdInfo) {
					_scope = appSetIdInfo.getScope();
                    _id = appSetIdInfo.getId();
                    Log.d(TAG, "AppSetID retrieval is success.");
                    _loaded = true;
                    _loading = false;
				}
			});
            task.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					Log.d(TAG, "AppSetID retrieval has failed.");
                    _loading = false;
                    _failed = true;
				}
			});

        } catch (Exception ex) {
            // Covers errors thrown before the task's listeners are attached, which would otherwise
            // leave _loading stuck at true.
            ex.printStackTrace();
            _loading = false;
            _failed = true;
        }

    }

}
