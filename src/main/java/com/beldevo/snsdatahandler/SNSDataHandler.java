/*
 * Turns each incoming Firebase data message into a high-priority system notification that opens
 * the Unity player activity when tapped. The title and text come from a JSON string stored under
 * the "payload" data key, read from the "subject" and "alert" fields of its "android" object. Any
 * error while parsing the message or building the notification is logged, and that message is
 * dropped without a notification.
 */
package com.beldevo.snsdatahandler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import java.util.Map;

public class SNSDataHandler extends FirebaseMessagingService {

    private static String TAG = "SNSDataHandler";
    /**
     * Serves as the notification id. Each post increments it, so new notifications do not replace
     * earlier ones while the process lives; it restarts at 0 when the process restarts.
     */
    private static int id = 0;
    /**
     * From Android 8.0 onward a notification must name a channel. Creating a channel with an id
     * that already exists is allowed, so this runs on every message.
     */
    private void SetNotificationChannel(NotificationManager notificationManager, Notification.Builder builder){
        NotificationChannel newChannel = new NotificationChannel(
                "md_notifications_channel_id",
                "General",
                NotificationManager.IMPORTANCE_HIGH
        );
        notificationManager.createNotificationChannel(newChannel);
        builder.setChannelId("md_notifications_channel_id");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.e(TAG, "onMessageReceived");

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm == null) {
            Log.e(TAG, "NotificationManager is null");
            return;
        }

        try {
            Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(),  R.drawable.icon_512);
            // The activity class is looked up by name at runtime. If it cannot be found, the
            // ClassNotFoundException goes to the catch below and nothing is shown.
            Intent mainIntent = new Intent(this, Class.forName("com.beldevo.activity.UnityPlayerActivity"));
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);

            Map<String, String> data = message.getData();
            String payloadString = data.get("payload");
            JSONObject payloadData = new JSONObject(payloadString);
            // getJSONObject and getString throw JSONException when "android", "subject" or "alert"
            // is missing. The catch below handles that case.
            String title = payloadData.getJSONObject("android").getString("subject");
            String content = payloadData.getJSONObject("android").getString("alert");
            int smallIcon = R.drawable.default_icon;

            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(smallIcon)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(contentIntent)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SetNotificationChannel(nm, builder);
            }

            Notification notification = builder.build();
            // Post-increment, so the first notification gets id 0, the next gets 1, and so on.
            nm.notify(id++, notification);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception message: " + e.getMessage());
        }
    }

}
