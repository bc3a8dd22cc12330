/*
 * Robolectric tests for how MessagingService handles FCM messages, plus helpers that other test
 * classes reuse. message builds a VoIP data message, receive runs it through a fresh service and
 * drains the main looper, ring rings a call and returns the posted notification, and notifications
 * exposes the shadow NotificationManager. The tests cover the incoming-call notification,
 * replacement by a second call, expiry, the locked-device prewarm, and cut-off.
 */
package com.capacitorjs.plugins.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    /** A VoIP data message as FCM hands it over. */
    static RemoteMessage message(String action, String sessionId, long timestamp, String rejectUrl) {
        Bundle data = new Bundle();
        // The message id is derived from the session id, so calls with different sessions get
        // different ids unless a test overrides it.
        data.putString("google.message_id", "message-" + sessionId);
        data.putString("notification_android_voip_action", action);
        data.putString("notification_title", "Front door");
        data.putString("notification_body", "Someone is calling");
        data.putString("notification_android_channel_id", "calls");
        data.putString("notification_android_voip_session_id", sessionId);
        data.putString("notification_android_voip_token", "token");
        data.putString("notification_android_voip_callback_pickup_url", "https://calls.invalid/pickup");
        data.putString("notification_android_voip_callback_hangup_url", "https://calls.invalid/hangup");
        data.putString("notification_android_voip_callback_reject_url", rejectUrl);
        // The timestamp is in seconds, matching System.currentTimeMillis() / 1000 at every call
        // site.
        data.putString("timestamp", Long.toString(timestamp));
        return new RemoteMessage(data);
    }

    static void receive(RemoteMessage message) {
        // setupService builds a new service for each message, so nothing carries over between
        // messages except static fields and system services.
        Robolectric.setupService(MessagingService.class).onMessageReceived(message);
        // Idling the main looper delivers anything posted to it, such as LiveData updates, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rings an incoming call that was sent now and returns its notification. */
    static Notification ring(String sessionId, String rejectUrl) {
        receive(message("IncomingCall", sessionId, System.currentTimeMillis() / 1000, rejectUrl));
        // Reads the notification under CallTag and CallId, the same slot the second-call test
        // expects a later call to reuse.
        return notifications().getNotification(MessagingService.CallTag, MessagingService.CallId);
    }

    static org.robolectric.shadows.ShadowNotificationManager notifications() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void incomingCallPostsTheRingingCallNotification() {
        Notification call = ring("s1", "https://calls.invalid/reject");

        assertEquals("Front door", call.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Someone is calling", call.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.CATEGORY_CALL, call.category);
        // FLAG_INSISTENT makes the sound repeat until the notification is handled.
        assertTrue((call.flags & Notification.FLAG_INSISTENT) != 0);
        Intent screen = shadowOf(call.fullScreenIntent).getSavedIntent();
        assertEquals(FullscreenActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("s1", screen.getStringExtra("android_voip_session_id"));
        // actions[0] is the reject action and actions[1] the answer action; their titles are
        // compared verbatim.
        assertEquals("拒接", call.actions[0].title);
        assertEquals("接聽", call.actions[1].title);
        Intent confirm = shadowOf(call.actions[1].actionIntent).getSavedIntent();
        assertEquals("Confirm", confirm.getAction());
        assertEquals(OnNotificationReceiverActivity.class.getName(), confirm.getComponent().getClassName());
        // A separate group summary is posted under the same tag with CallSummaryId.
        Notification summary = notifications().getNotification(MessagingService.CallTag, MessagingService.CallSummaryId);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        // The device is unlocked: no prewarm.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void secondCallUnderTheSameRequestCodeCarriesItsOwnSession() {
        ring("s1", "https://calls.invalid/reject");
        Bundle data = new Bundle();
        // Copies the extras of a valid s5 call, then forces the message id of the s1 call so both
        // messages share an id. The asserts show the new session still reaches both
        // PendingIntents.
        data.putAll(message("IncomingCall", "s5", System.currentTimeMillis() / 1000, "https://calls.invalid/reject").toIntent().getExtras());
        data.putString("google.message_id", "message-s1");
        receive(new RemoteMessage(data));

        Notification call = notifications().getNotification(MessagingService.CallTag, MessagingService.CallId);
        assertEquals("s5", shadowOf(call.fullScreenIntent).getSavedIntent().getStringExtra("android_voip_session_id"));
        assertEquals("s5", shadowOf(call.actions[1].actionIntent).getSavedIntent().getStringExtra("android_voip_session_id"));
    }

    @Test
    public void expiredIncomingCallPostsNothing() {
        // A message stamped 31 seconds ago counts as expired, so ring is not used here and nothing
        // is posted.
        receive(message("IncomingCall", "s2", System.currentTimeMillis() / 1000 - 31, "https://calls.invalid/reject"));

        assertEquals(0, notifications().size());
    }

    @Test
    public void lockedDeviceStartsThePrewarmWhichStartsTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        // With the keyguard locked, DeviceStateUtils.isDeviceLocked returns true while the service
        // handles the call.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);

        ring("s3", "https://calls.invalid/reject");

        Intent prewarm = shadowOf(app).getNextStartedService();
        assertEquals(VoIPPrewarmService.class.getName(), prewarm.getComponent().getClassName());
        // The service is driven by hand with the captured intent; startCommand(0, 1) passes flags
        // 0 and startId 1 to onStartCommand.
        Robolectric.buildService(VoIPPrewarmService.class, prewarm).create().startCommand(0, 1);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals("city.waffle.manager.dev.MainActivity", main.getComponent().getClassName());
        // The session id travels from the message through the prewarm intent onto the launch
        // intent.
        assertEquals("s3", main.getStringExtra("session_id"));
    }

    @Test
    public void cutOffCallClearsTheCallAndTellsTheCallScreen() {
        ring("s4", "https://calls.invalid/reject");

        receive(message("CutOffCall", "s4", System.currentTimeMillis() / 1000, "https://calls.invalid/reject"));

        assertEquals(0, notifications().size());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(VoIPPrewarmService.class.getName(), stopped.getComponent().getClassName());
        // Read from the static LiveData, which keeps the last cut-off bundle even when nothing
        // observes it.
        Bundle cutOff = PushNotificationsPlugin.getCutOffCallLiveData().getValue();
        assertNotNull(cutOff);
        assertEquals("CutOffCall", cutOff.getString("action"));
        assertEquals("s4", cutOff.getString("session_id"));
    }
}
