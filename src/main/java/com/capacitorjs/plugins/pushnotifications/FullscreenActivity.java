/*
 * Shows the incoming-call screen that MessagingService opens through the call notification's
 * full-screen or content intent. The call's details come from android_voip_ extras on the starting
 * intent. The screen turns itself on over the lock screen, ignores Back, and watches the plugin's
 * cut-off holder so that a CutOffCall for the same session ID closes it. onPickUp opens the app's
 * launcher activity with the call data and voip_action set to pickup, and onCutOffCall sends the
 * reject request. Both stop the pre-warm service and cancel the call notification and its group
 * summary before the screen closes.
 */
package com.capacitorjs.plugins.pushnotifications;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.capacitorjs.plugins.pushnotifications.databinding.ActivityFullscreenBinding;

public class FullscreenActivity extends AppCompatActivity {

    private ActivityFullscreenBinding binding;
    private static final String TAG = "VoIPFullscreen";
    /**
     * The observer is bound to this activity's lifecycle in onCreate, so it stops receiving once
     * the activity is destroyed.
     */
    private Observer<Bundle> cutOffCallObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityFullscreenBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Turn on the screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // From API 27 these activity calls are used instead of the older window flags in the
            // else branch.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow()
                .addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                );
        }

        // KEEP_SCREEN_ON holds the screen on only while this window is visible, so the call screen
        // does not time out while ringing.
        getWindow()
            .addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            );

        // Observe call cut-off events to dismiss this activity
        cutOffCallObserver = new Observer<Bundle>() {
            @Override
            public void onChanged(Bundle data) {
                // Only bundles whose action is CutOffCall matter here; MessagingService fills
                // action from the payload's voip action field.
                if (data == null || data.getString("action") == null) {
                    return;
                }
                if (data.getString("action").equals("CutOffCall")) {
                    Bundle currentExtras = getIntent().getExtras();
                    String currentSessionId = currentExtras != null
                        ? currentExtras.getString("android_voip_session_id")
                        : null;
                    String cutOffSessionId = data.getString("session_id");
                    // Both IDs must be present and equal, so a cut-off for another call leaves
                    // this screen up, even when that cut-off was posted before this screen opened.
                    if (currentSessionId != null && cutOffSessionId != null && currentSessionId.equals(cutOffSessionId)) {
                        // finishAndRemoveTask also removes the task from recents, matching what
                        // the reject button does.
                        finishAndRemoveTask();
                    }
                }
            }
        };
        PushNotificationsPlugin.getCutOffCallLiveData().observe(this, cutOffCallObserver);

        // Disable back button
        getOnBackPressedDispatcher()
            .addCallback(
                this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // Do nothing - user must answer or reject the call
                    }
                }
            );

        // Set call title if provided
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String title = extras.getString("android_voip_title");
            // Without a title extra, the text from the layout stays as it is.
            if (title != null) {
                binding.callTitle.setText(title);
            }
        }
    }

    public void onPickUp(View view) {
        Bundle extras = getIntent().getExtras();
        // With no extras there is no session to answer, so the screen only cleans up and closes.
        if (extras == null) {
            VoIPPrewarmService.stopPrewarm(this);
            cancelNotification();
            finish();
            return;
        }

        String sessionId = extras.getString("android_voip_session_id");

        // Build the VoIP data bundle
        Bundle data = new Bundle();
        // These keys match the bundle OnNotificationOpenReceiver builds for its Confirm action, so
        // the app gets the same data whichever way the call was answered.
        data.putString("messageType", extras.getString("android_voip_messageType"));
        data.putString("tap", "background");
        data.putString("action", extras.getString("android_voip_action"));
        data.putString("title", extras.getString("android_voip_title"));
        data.putString("session_id", sessionId);
        data.putString("token", extras.getString("android_voip_token"));
        data.putString("pickup_url", extras.getString("android_voip_callback_pickup_url"));
        data.putString("hangup_url", extras.getString("android_voip_callback_hangup_url"));
        data.putString("reject_url", extras.getString("android_voip_callback_reject_url"));
        data.putString("voip_action", "pickup");

        // Pre-warm is stopped and the notification cleared before the launch, so the ringing ends
        // even if the launch below throws.
        VoIPPrewarmService.stopPrewarm(this);
        cancelNotification();

        // Bring the pre-warmed MainActivity to foreground
        try {
            Log.d(TAG, "[FullscreenActivity onPickUp] Bringing pre-warmed MainActivity to front...");
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launchIntent != null) {
                // CLEAR_TOP with SINGLE_TOP reuses an already running launcher activity and hands
                // it these extras through onNewIntent, instead of stacking a new copy.
                launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
                // Pass the VoIP call data to MainActivity
                launchIntent.putExtras(data);
                startActivity(launchIntent);
                Log.d(TAG, "[FullscreenActivity onPickUp] MainActivity brought to front with call data");
            }
        } catch (Exception e) {
            Log.e(TAG, "[FullscreenActivity onPickUp] Failed to bring MainActivity to front: " + e.getMessage());
        }

        Log.d(TAG, "[FullscreenActivity onPickUp] Finishing FullscreenActivity...");
        // Runs whether or not the launch succeeded, because the catch above only logs.
        finish();
    }

    public void onCutOffCall(View view) {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            VoIPPrewarmService.stopPrewarm(this);
            cancelNotification();
            finishAndRemoveTask();
            return;
        }

        String sessionId = extras.getString("android_voip_session_id");
        String rejectUrl = extras.getString("android_voip_callback_reject_url");

        HttpURLConnectionPost post = new HttpURLConnectionPost();
        // Passes the reject URL and session ID, in that order, to HttpURLConnectionPost, the same
        // call OnNotificationOpenReceiver makes for its reject button.
        post.execute(rejectUrl, sessionId);

        VoIPPrewarmService.stopPrewarm(this);
        cancelNotification();
        finishAndRemoveTask();
    }

    private void cancelNotification() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) return;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // notify_hashCode_id holds MessagingService.CallId, so this removes the call notification
        // and its summary; getInt returns 0 if the key is absent.
        MessagingService.cancelIncomingCallNotification(notificationManager, extras.getInt("notify_hashCode_id"));
    }
}
