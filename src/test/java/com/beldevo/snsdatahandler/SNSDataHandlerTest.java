/*
 * Feeds SNSDataHandler push messages built from a bundle whose "payload" entry is JSON text, then
 * inspects the notifications posted to Robolectric's NotificationManager shadow. The android
 * object's subject and alert become the title and text, the channel id is fixed, and the tap
 * intent targets UnityPlayerActivity. A payload with no android object posts nothing.
 */
package com.beldevo.snsdatahandler;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.beldevo.activity.UnityPlayerActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SNSDataHandlerTest {
  private static final String PAYLOAD = "{\"android\":{\"subject\":\"S\",\"alert\":\"A\"}}";

  @Test
  public void pushMessagePostsNotificationThatOpensTheGame() {
    // setupService creates the service and runs its onCreate before any message is handed in.
    SNSDataHandler handler = Robolectric.setupService(SNSDataHandler.class);
    handler.onMessageReceived(message(PAYLOAD));

    List<Notification> posted = notifications(handler).getAllNotifications();
    assertEquals(1, posted.size());
    Notification notification = posted.get(0);
    assertEquals("S", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("A", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("md_notifications_channel_id", notification.getChannelId());
    // The shadow of the content PendingIntent exposes the Intent it wraps, so the test can check
    // its target class.
    Intent opened = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(UnityPlayerActivity.class.getName(), opened.getComponent().getClassName());
  }

  @Test
  public void badPayloadPostsNothingAndEachMessageGetsItsOwnId() {
    SNSDataHandler handler = Robolectric.setupService(SNSDataHandler.class);
    // This payload has only an ios object and no android object, so no notification is posted.
    handler.onMessageReceived(message("{\"ios\":{}}"));
    assertEquals(0, notifications(handler).size());

    handler.onMessageReceived(message(PAYLOAD));
    handler.onMessageReceived(message(PAYLOAD));
    // A repeated id would replace the first notification and leave one.
    assertEquals(2, notifications(handler).size());
  }

  private static ShadowNotificationManager notifications(Context context) {
    return Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  private static RemoteMessage message(String payload) {
    // The bundle's entries become the message data, so "payload" is read as a data key.
    Bundle bundle = new Bundle();
    bundle.putString("payload", payload);
    return new RemoteMessage(bundle);
  }
}
