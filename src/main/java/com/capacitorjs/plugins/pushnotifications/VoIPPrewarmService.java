/*
 * startPrewarm puts the session id on a started-service intent. onStartCommand copies that id onto
 * the package's launch intent and starts that activity. stopPrewarm stops the service; stopping a
 * service does not close an activity it has already launched.
 */
package com.capacitorjs.plugins.pushnotifications;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Brings the app's launch activity up in its own task while the call screen rings on a locked
 * device, so that it is already running when the call is picked up.
 */
public class VoIPPrewarmService extends Service {

    private static final String TAG = "VoIPPrewarmService";

    public static void startPrewarm(Context context, String sessionId) {
        Intent intent = new Intent(context, VoIPPrewarmService.class);
        intent.putExtra("session_id", sessionId);
        context.startService(intent);
    }

    public static void stopPrewarm(Context context) {
        context.stopService(new Intent(context, VoIPPrewarmService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // If the package has no launcher activity, or the system redelivers a null intent, the
        // launch is skipped.
        if (launchIntent != null && intent != null) {
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service context.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            launchIntent.putExtra("session_id", intent.getStringExtra("session_id"));
            startActivity(launchIntent);
            Log.d(TAG, "MainActivity pre-warmed");
        }
        // Not sticky, so a killed service is not restarted later with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
