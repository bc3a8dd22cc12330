/*
 * Receives push messages and routes them by the notification_android_voip_action data field.
 * IncomingCall messages become a native call notification, CutOffCall messages dismiss it, and any
 * other message goes to PushNotificationsPlugin unchanged. An incoming call posts a ringing,
 * full-screen notification under CallTag with ID CallId, plus a group summary with CallSummaryId.
 * Its content and full-screen intents open FullscreenActivity, and its reject and answer actions
 * go to OnNotificationReceiverActivity or OnNotificationOpenReceiver. All three intents carry
 * CallId and the session ID, so any of them, or a later CutOffCall, can clear both notifications
 * through cancelIncomingCallNotification. On a locked device the pre-warm service is started, and
 * a cut-off stops it and posts the call data to the plugin's cut-off holder so an open call screen
 * can close itself.
 */
package com.capacitorjs.plugins.pushnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;
import java.util.Random;

public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";

    /**
     * Drawables are looked up by these names when a call is posted; a missing resource yields ID 0
     * and the next fallback is used.
     */
    static final String defaultSmallIconName = "notification_icon";
    static final String defaultLargeIconName = "notification_icon_large";

    /**
     * VoIP incoming call notification tag, group and IDs
     */
    static final String CallTag = "WaffleIntercomIncommingCall";
    static final String CallGroup = "WaffleIntercomIncommingCallGroup";
    /**
     * CallId and CallSummaryId are fixed, so a new incoming call replaces the previous call's
     * notification instead of stacking, and one cancel clears whichever call is shown.
     */
    static final Integer CallId = 99;
    static final Integer CallSummaryId = 98;

    /**
     * Cancels the incoming call notification with the given ID and its group summary
     */
    static void cancelIncomingCallNotification(NotificationManager notificationManager, int callId) {
        if (notificationManager == null) return;
        // Both cancels use CallTag, so a notification posted without that tag but with the same ID
        // is left alone.
        notificationManager.cancel(CallTag, callId);
        // The summary is cancelled whatever callId is passed, since only one summary ID exists.
        notificationManager.cancel(CallTag, CallSummaryId);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Log.d(TAG, "[ionic] getNotification: " + message.getNotification());
        Log.d(TAG, "[ionic] getData: " + message.getData());
        Log.d(TAG, "[ionic] Priority: " + message.getPriority() + " (High=1, Normal=2, Unknown=0)");
        Log.d(TAG, "------");
        
        // Routing reads only the data map; a message with no action or any other action value
        // falls through to the plugin at the end.
        String action = message.getData().get("notification_android_voip_action");

        if (action != null && action.equals("IncomingCall")) {
            handleVoIPIncomingCall(message);
            return;
        }

        if (action != null && action.equals("CutOffCall")) {
            handleVoIPCutOffCall(message);
            return;
        }

        PushNotificationsPlugin.sendRemoteMessage(message);
    }

    /**
     * Handle VoIP incoming call notification in native code
     */
    private void handleVoIPIncomingCall(RemoteMessage message) {
        // Any exception inside, such as a bad number or colour in the payload, reaches the catch
        // at the bottom, is logged, and no notification is posted.
        try {
            Context context = getApplicationContext();
            Map<String, String> data = message.getData();

            // Check if device is locked (Keyguard is active)
            boolean isDeviceLocked = DeviceStateUtils.isDeviceLocked(context);
            
            // Extract VoIP data from notification payload
            String title = data.get("notification_title");
            String body = data.get("notification_body");
            String channel_id = data.get("notification_android_channel_id");
            String sound = data.get("notification_sound");
            String vibrate = data.get("notification_vibrate");
            String light = data.get("notification_android_light");
            String color = data.get("notification_color");
            String smallIcon = data.get("notification_icon");
            String visibility = data.get("notification_android_visibility");
            String priority = data.get("notification_android_priority");
            String voipAction = data.get("notification_android_voip_action");

            String voipSessionId = data.get("notification_android_voip_session_id");
            String voipToken = data.get("notification_android_voip_token");
            String voipPickupUrl = data.get("notification_android_voip_callback_pickup_url");
            String voipHangupUrl = data.get("notification_android_voip_callback_hangup_url");
            String voipRejectUrl = data.get("notification_android_voip_callback_reject_url");

            String timeStamp = data.get("timestamp");
            // The timestamp is in seconds; a non-numeric value throws NumberFormatException and
            // drops the whole call through the outer catch.
            Long timestamp = timeStamp != null ? Long.parseLong(timeStamp) : null;

            // Generate the PendingIntent request code from the message ID or a random number
            String messageId = message.getMessageId();
            if (TextUtils.isEmpty(messageId)) {
                // nextInt(50) + 1 gives "1" to "50"; the string only feeds the request code below,
                // so two calls without IDs can share a code.
                messageId = Integer.toString((new Random()).nextInt(50) + 1);
            }

            // Ignore notification if it is too old
            if (
                timestamp != null &&
                new Date().getTime() > (timestamp * 1000) + 30000L
            ) {
                // Example: timestamp 1000 becomes 1,000,000 ms, and adding the 30,000 ms window
                // gives 1,030,000, so once the clock passes that the call is dropped. Because this
                // check comes first, no pre-warm is started either.
                Log.d(TAG, "VoIP call notification expired, ignoring");
                return;
            }

            // The same message ID always gives the same code, so with FLAG_UPDATE_CURRENT a
            // repeated delivery updates the extras of the existing PendingIntents instead of
            // creating new ones.
            int requestCode = messageId.hashCode();

            // Create PendingIntent flags
            int flags;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Apps targeting Android 12 must state mutability on every PendingIntent;
                // FLAG_UPDATE_CURRENT swaps in the new extras when a matching PendingIntent
                // already exists.
                flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }

            // Should we use activity instead of broadcast
            boolean useActivity = false;
            int target = context.getApplicationInfo().targetSdkVersion;
            // Android 12 blocks apps targeting it from starting an activity out of a receiver
            // launched by a notification action. With both the target and the device at S or
            // later, the buttons open an activity directly instead of going through the broadcast
            // receiver.
            if (target >= Build.VERSION_CODES.S && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                useActivity = true;
            }

            // Pre-warm MainActivity only when the device is locked
            if (isDeviceLocked) {
                // Device is locked: start VoIPPrewarmService alongside the FullscreenActivity launch
                VoIPPrewarmService.startPrewarm(context, voipSessionId);
            } else {
                // Device is unlocked: skip pre-warm. FullscreenActivity with 拒接/接聽 buttons
                // will handle the call.
                Log.d(TAG, "Device is unlocked; skipping MainActivity pre-warm");
            }

            // Launch FullscreenActivity for call screen (shows over lock screen if locked, or shows UI if unlocked)
            // Always show FullscreenActivity to display the incoming call UI with cancel/confirm buttons
            Intent fullScreenIntent = new Intent(context, FullscreenActivity.class);
            // PendingIntent.getActivity starts the activity outside any existing activity, which
            // requires NEW_TASK; CLEAR_TOP removes activities above an existing FullscreenActivity
            // in its task.
            fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            Bundle fullScreenBundle = new Bundle();
            // Holds CallId rather than requestCode, so the screen and the buttons cancel the
            // notification that is actually posted.
            fullScreenBundle.putInt("notify_hashCode_id", CallId);
            // These android_voip_ keys are what FullscreenActivity reads in onCreate, onPickUp and
            // onCutOffCall, so renaming one here breaks it there.
            fullScreenBundle.putString("android_voip_messageType", "voip");
            fullScreenBundle.putString("android_voip_title", title);
            fullScreenBundle.putString("android_voip_session_id", voipSessionId);
            fullScreenBundle.putString("android_voip_token", voipToken);
            fullScreenBundle.putString("android_voip_callback_pickup_url", voipPickupUrl);
            fullScreenBundle.putString("android_voip_callback_hangup_url", voipHangupUrl);
            fullScreenBundle.putString("android_voip_callback_reject_url", voipRejectUrl);
            fullScreenBundle.putString("android_voip_action", voipAction);
            fullScreenIntent.putExtras(fullScreenBundle);
            
            // This single PendingIntent serves as both the content intent and the full-screen
            // intent below.
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, requestCode, fullScreenIntent, flags);
            
            // Build notification with full-screen intent
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channel_id);
            // setAutoCancel removes the notification when its body is tapped; GROUP_ALERT_CHILDREN
            // makes the child, not the summary, produce the sound.
            mBuilder
                .setContentTitle(title)
                .setContentText(body)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setContentIntent(fullScreenPendingIntent)
                .setGroup(CallGroup)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);

            // Always set full-screen intent so incoming call UI appears over lock screen / from background
            mBuilder.setFullScreenIntent(fullScreenPendingIntent, true);

            // Set notification channel ID from the notification payload
            mBuilder.setChannelId(channel_id);

            // Create Cancel (reject) action
            Bundle cancelBundle = new Bundle();
            // The reject extras hold only what the reject path uses: the message type marker, the
            // session ID, the reject URL and CallId for cancelling.
            cancelBundle.putString("android_voip_messageType", "voip");
            cancelBundle.putInt("notify_hashCode_id", CallId);
            cancelBundle.putString("android_voip_session_id", voipSessionId);
            cancelBundle.putString("android_voip_callback_reject_url", voipRejectUrl);

            Intent cancelIntent = useActivity 
                ? new Intent(context, OnNotificationReceiverActivity.class) 
                : new Intent(context, OnNotificationOpenReceiver.class);
            // The action string is how the receiver tells reject from answer. It also makes this
            // intent differ from the confirm one under Intent.filterEquals, so the shared
            // requestCode still yields two distinct PendingIntents.
            cancelIntent.setAction("Cancel");
            cancelIntent.putExtras(cancelBundle);

            PendingIntent cancelPendingIntent = useActivity
                ? PendingIntent.getActivity(context, requestCode, cancelIntent, flags)
                : PendingIntent.getBroadcast(context, requestCode, cancelIntent, flags);

            mBuilder.addAction(android.R.drawable.sym_call_missed, "拒接", cancelPendingIntent);

            // Create Confirm (accept) action
            Bundle confirmBundle = new Bundle();
            // These are the same extras as the full-screen bundle, so answering from the button
            // and from the call screen hands the app identical data.
            confirmBundle.putInt("notify_hashCode_id", CallId);
            confirmBundle.putString("android_voip_messageType", "voip");
            confirmBundle.putString("android_voip_title", title);
            confirmBundle.putString("android_voip_session_id", voipSessionId);
            confirmBundle.putString("android_voip_token", voipToken);
            confirmBundle.putString("android_voip_callback_pickup_url", voipPickupUrl);
            confirmBundle.putString("android_voip_callback_hangup_url", voipHangupUrl);
            confirmBundle.putString("android_voip_callback_reject_url", voipRejectUrl);
            confirmBundle.putString("android_voip_action", voipAction);

            Intent confirmIntent = useActivity
                ? new Intent(context, OnNotificationReceiverActivity.class)
                : new Intent(context, OnNotificationOpenReceiver.class);
            confirmIntent.setAction("Confirm");
            confirmIntent.putExtras(confirmBundle);

            PendingIntent confirmPendingIntent = useActivity
                ? PendingIntent.getActivity(context, requestCode, confirmIntent, flags)
                : PendingIntent.getBroadcast(context, requestCode, confirmIntent, flags);

            mBuilder.addAction(android.R.drawable.sym_call_incoming, "接聽", confirmPendingIntent);

            // Set small icon
            int notificationSmallIcon = context.getResources().getIdentifier(
                MessagingService.defaultSmallIconName,
                "drawable",
                context.getPackageName()
            );
            // The small icon is tried in this order: the payload's icon name, then
            // notification_icon, then the app's launcher icon.
            int customSmallIconId = smallIcon != null
                ? context.getResources().getIdentifier(smallIcon, "drawable", context.getPackageName())
                : 0;

            if (customSmallIconId != 0) {
                mBuilder.setSmallIcon(customSmallIconId);
                Log.d(TAG, "Small icon: custom=" + smallIcon);
            } else if (notificationSmallIcon != 0) {
                Log.d(TAG, "Small icon: default=" + MessagingService.defaultSmallIconName);
                mBuilder.setSmallIcon(notificationSmallIcon);
            } else {
                Log.d(TAG, "Small icon: application");
                mBuilder.setSmallIcon(context.getApplicationInfo().icon);
            }

            // Set large icon
            int notificationLargeIcon = context.getResources().getIdentifier(
                MessagingService.defaultLargeIconName,
                "drawable",
                context.getPackageName()
            );
            // The large icon reuses the payload's icon name with _large appended, so ring becomes
            // ring_large. Without a match it falls back to notification_icon_large, and if neither
            // exists no large icon is set.
            String customLargeIconName = smallIcon != null ? smallIcon + "_large" : null;
            int customLargeIconId = customLargeIconName != null
                ? context.getResources().getIdentifier(customLargeIconName, "drawable", context.getPackageName())
                : 0;

            if (customLargeIconId != 0 || notificationLargeIcon != 0) {
                int largeIconId = customLargeIconId != 0 ? customLargeIconId : notificationLargeIcon;
                if (customLargeIconId != 0) {
                    Log.d(TAG, "Large icon: custom=" + smallIcon);
                } else {
                    Log.d(TAG, "Large icon: default=" + MessagingService.defaultLargeIconName);
                }
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconId));
            }

            // Set notification color
            int accentID = context.getResources().getIdentifier("accent", "color", context.getPackageName());
            // A payload colour is applied only when the app defines an accent colour resource;
            // otherwise no colour is set. Color.parseColor accepts forms like #RRGGBB and throws
            // on others, which drops the call through the outer catch.
            if (accentID != 0) {
                int defaultColor = context.getResources().getColor(
                    accentID,
                    null
                );
                if (color != null) {
                    mBuilder.setColor(Color.parseColor(color));
                    Log.d(TAG, "Color: custom=" + color);
                } else {
                    Log.d(TAG, "Color: default");
                    mBuilder.setColor(defaultColor);
                }
            }

            // Set visibility
            int visibilityLevel = visibility != null
                ? Integer.parseInt(visibility)
                : NotificationCompat.VISIBILITY_PUBLIC;
            // Visibility and priority arrive as numeric strings holding NotificationCompat
            // constants, for example "1" for VISIBILITY_PUBLIC and "2" for PRIORITY_MAX;
            // non-numeric text throws.
            Log.d(TAG, "Visibility: " + visibilityLevel);
            mBuilder.setVisibility(visibilityLevel);

            // Set priority, defaulting to max for incoming calls
            int notificationPriority = priority != null
                ? Integer.parseInt(priority)
                : NotificationCompat.PRIORITY_MAX;
            Log.d(TAG, "Priority: " + notificationPriority);
            // Priority only affects devices below Android 8; from then on the importance of the
            // channel decides how the call alerts.
            mBuilder.setPriority(notificationPriority);

            // Build notification with FLAG_INSISTENT to enable continuous ringing
            Notification notification = mBuilder.build();
            
            // FLAG_INSISTENT causes the notification sound to repeat until the notification is cancelled
            notification.flags |= Notification.FLAG_INSISTENT;

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE
            );

            // The summary takes the child's built small icon and its visibility; setOnlyAlertOnce
            // stops a re-posted summary from alerting again for a later call.
            Notification summary = new NotificationCompat.Builder(context, channel_id)
                .setSmallIcon(notification.icon)
                .setContentTitle(title)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setGroup(CallGroup)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setVisibility(visibilityLevel)
                .build();
            // The summary is posted before the child; if posting the child then throws, the catch
            // below removes it so no empty group is left.
            notificationManager.notify(CallTag, CallSummaryId, summary);

            // Show notification under the call tag and call ID; drop the summary if that fails
            Log.d(TAG, "show notification: " + notification.toString());
            try {
                notificationManager.notify(CallTag, CallId, notification);
            } catch (RuntimeException ex) {
                notificationManager.cancel(CallTag, CallSummaryId);
                // Rethrown so the outer catch logs the failure.
                throw ex;
            }

        } catch (Exception ex) {
            Log.e(TAG, "Error handling VoIP incoming call: " + ex.getMessage(), ex);
        }
    }

    /**
     * Handle VoIP CutOffCall from FCM in native MessagingService code:
     * dismiss the incoming call notification and publish the call data to observers
     */
    private void handleVoIPCutOffCall(RemoteMessage message) {
        // Runs for any CutOffCall message whichever call is on screen; only FullscreenActivity's
        // observer compares session IDs.
        try {
            Context context = getApplicationContext();
            Map<String, String> data = message.getData();

            Log.d(TAG, "[ionic] Handling VoIP CutOffCall in MessagingService");

            // Cancel the incoming call notification immediately (using CallId as the notification ID)
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE
            );
            if (notificationManager != null) {
                // Cancels by the fixed CallId, so the call shown now is removed even if the
                // message names another session.
                cancelIncomingCallNotification(notificationManager, CallId);
                Log.d(TAG, "[ionic] VoIP notification cancelled");
            }
        
            // Stop prewarm service if running
            VoIPPrewarmService.stopPrewarm(context);

            // Publish the CutOffCall data to observers
            String title = data.get("notification_title");
            String voipSessionId = data.get("notification_android_voip_session_id");
            String voipToken = data.get("notification_android_voip_token");
            String voipPickupUrl = data.get("notification_android_voip_callback_pickup_url");
            String voipHangupUrl = data.get("notification_android_voip_callback_hangup_url");
            String voipRejectUrl = data.get("notification_android_voip_callback_reject_url");
            String voipAction = data.get("notification_android_voip_action");

            // These keys differ from the launch bundles (callback_pickup_url here, pickup_url
            // there); FullscreenActivity's observer reads only action and session_id.
            Bundle bundle = new Bundle();
            bundle.putString("messageType", "voip");
            bundle.putString("title", title);
            bundle.putString("session_id", voipSessionId);
            bundle.putString("token", voipToken);
            bundle.putString("callback_pickup_url", voipPickupUrl);
            bundle.putString("callback_hangup_url", voipHangupUrl);
            bundle.putString("callback_reject_url", voipRejectUrl);
            bundle.putString("action", voipAction);

            // onMessageReceived runs off the main thread; postValue is the LiveData call for that
            // case and delivers to observers on the main thread.
            PushNotificationsPlugin.getCutOffCallLiveData().postValue(bundle);
        } catch (Exception ex) {
            Log.e(TAG, "[ionic] Error handling VoIP CutOffCall: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Token refreshes go straight to the plugin with no other handling here.
        PushNotificationsPlugin.onNewToken(token);
    }
}
