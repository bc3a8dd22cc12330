/*
 * Handles notification taps delivered as broadcasts. When the extras carry
 * android_voip_messageType, the tap came from the reject or answer action that MessagingService
 * builds when it uses broadcasts. For those it stops the pre-warm service, then either relaunches
 * the app's launcher activity with the call data and voip_action set to pickup, or sends the
 * reject request; in both cases it then cancels the call notification and its summary. Any other
 * tap counts as an ordinary notification open: the extras get a message type and a foreground or
 * background tap value, the plugin's listeners are notified, and the launcher activity starts with
 * those extras. Exceptions are logged and go no further.
 */
package com.capacitorjs.plugins.pushnotifications;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class OnNotificationOpenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            PackageManager pm = context.getPackageManager();
            // Built up front for the ordinary path; the answer branch builds its own launch
            // intent.
            Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
            launchIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            );

            Bundle bundle = intent.getExtras();

            // Handle VoIP action from notification buttons (reject/confirm)
            if (bundle.containsKey("android_voip_messageType")) {
                VoIPPrewarmService.stopPrewarm(context);
                String action = intent.getAction();
                
                // Any action other than Confirm, including Cancel, goes to the reject branch.
                if (action.equals("Confirm")) {
                    // User confirmed the call - bring up the main activity and pickup the call
                    try {
                        // Build bundle with VoIP data for the app
                        Bundle voipBundle = new Bundle();
                        // These keys match the ones FullscreenActivity.onPickUp puts on its launch
                        // intent, so the app sees the same call data from either path.
                        voipBundle.putString("messageType", bundle.getString("android_voip_messageType"));
                        voipBundle.putString("tap", "background");
                        voipBundle.putString("action", bundle.getString("android_voip_action"));
                        voipBundle.putString("title", bundle.getString("android_voip_title"));
                        voipBundle.putString("session_id", bundle.getString("android_voip_session_id"));
                        voipBundle.putString("token", bundle.getString("android_voip_token"));
                        voipBundle.putString("pickup_url", bundle.getString("android_voip_callback_pickup_url"));
                        voipBundle.putString("hangup_url", bundle.getString("android_voip_callback_hangup_url"));
                        voipBundle.putString("reject_url", bundle.getString("android_voip_callback_reject_url"));
                        
                        Intent mainLaunchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
                        if (mainLaunchIntent != null) {
                            mainLaunchIntent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                            );
                            // voip_action is what marks this launch as an answered call.
                            voipBundle.putString("voip_action", "pickup");
                            mainLaunchIntent.putExtras(voipBundle);
                            context.startActivity(mainLaunchIntent);
                        }
                    } catch (Exception ex) {
                        Log.e("OnNotificationOpenReceiver", "Failed to launch main activity: " + ex.getMessage());
                    }
                } else {
                    // User pressed cancel - reject the call
                    String sessionId = bundle.getString("android_voip_session_id");
                    String rejectUrl = bundle.getString("android_voip_callback_reject_url");
                    
                    // Send reject request asynchronously using HttpURLConnectionPost
                    HttpURLConnectionPost post = new HttpURLConnectionPost();
                    // Passes the same arguments in the same order as
                    // FullscreenActivity.onCutOffCall.
                    post.execute(rejectUrl, sessionId);
                }
                
                // Cancel the notification
                MessagingService.cancelIncomingCallNotification(
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE), 
                    bundle.getInt("notify_hashCode_id")
                );
                
                // Returning here keeps call button taps from also being reported as a
                // pushNotificationReceived event.
                return;
            }

            // Handle regular notifications
            if (!bundle.containsKey("messageType")) {
                // A messageType already in the payload is kept; only a missing one gets the
                // default.
                bundle.putString("messageType", "notification"); // defaults to "notification"
            }
            boolean isInBackground = PushNotificationsPlugin.isAppInBackground(context);
            // The tap value reflects the app's state at the moment of the tap, not when the
            // message arrived.
            bundle.putString("tap", isInBackground ? "background" : "foreground");

            Log.d("pushnotifications-OnNotificationOpenReceiver", "onReceive(): " + bundle.toString());
            PushNotificationsPlugin.pluginNotifyListeners(
                "pushNotificationReceived",
                PushNotificationsPlugin.getJSObject(bundle),
                true
            );
            // The extras are attached after the listeners are notified, so the launched activity
            // receives the same bundle, including messageType and tap.
            launchIntent.putExtras(bundle);
            context.startActivity(launchIntent);
        } catch (Exception ex) {
            Log.e("pushNotification-onReceive-OnNotificationOpenReceiver", ex.getMessage());
        }
    }
}
