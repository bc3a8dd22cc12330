/*
 * Passes its launching intent straight into OnNotificationOpenReceiver.onReceive on the main
 * thread and then finishes, so an action routed here behaves like the receiver's broadcast.
 */
package com.capacitorjs.plugins.pushnotifications;

import android.app.Activity;
import android.os.Bundle;

/**
 * What the call notification's buttons open on Android 12+, where a notification's broadcast may
 * not start activities. It shows nothing and hands its intent to OnNotificationOpenReceiver.
 */
public class OnNotificationReceiverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new OnNotificationOpenReceiver().onReceive(this, getIntent());
        finish();
    }
}
