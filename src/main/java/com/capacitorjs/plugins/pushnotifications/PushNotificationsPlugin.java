/*
 * Turns tokens and remote messages into JSObjects and forwards them as the "registration" and
 * "pushNotificationReceived" events. Every static entry point reads the saved instance once, so a
 * call made before load() runs does nothing. The cut-off LiveData is static and independent of the
 * instance, so it still works when no plugin has loaded.
 */
package com.capacitorjs.plugins.pushnotifications;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * The plugin that the bridge loads through capacitor.plugins.json. Native code reaches the web app
 * through its static members, which act on the instance that the bridge loaded last. With no
 * bridge in the process an event is dropped.
 */
@CapacitorPlugin(name = "PushNotifications")
public class PushNotificationsPlugin extends Plugin {

    /**
     * Overwritten by each load() and never cleared here, so it keeps the plugin that loaded last.
     */
    private static PushNotificationsPlugin instance;
    private static final MutableLiveData<Bundle> cutOffCallLiveData = new MutableLiveData<>();

    @Override
    public void load() {
        // The saved instance must be set before any static entry point can reach the web app.
        instance = this;
    }

    /**
     * CutOffCall bundles posted by MessagingService, observed by FullscreenActivity.
     */
    public static MutableLiveData<Bundle> getCutOffCallLiveData() {
        return cutOffCallLiveData;
    }

    public static void onNewToken(String token) {
        JSObject data = new JSObject();
        data.put("value", token);
        // Not retained: a token that arrives before any listener is attached is lost.
        pluginNotifyListeners("registration", data, false);
    }

    public static void sendRemoteMessage(RemoteMessage message) {
        JSObject remoteMessage = new JSObject();
        remoteMessage.put("id", message.getMessageId());
        JSObject data = new JSObject();
        // Every data value is a string; an empty data map still yields an empty "data" object.
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            data.put(entry.getKey(), entry.getValue());
        }
        remoteMessage.put("data", data);
        RemoteMessage.Notification notification = message.getNotification();
        // A data-only message has no notification, so the "title" and "body" keys are left out
        // entirely.
        if (notification != null) {
            remoteMessage.put("title", notification.getTitle());
            remoteMessage.put("body", notification.getBody());
        }
        pluginNotifyListeners("pushNotificationReceived", remoteMessage, false);
    }

    /**
     * Notifies the listeners of an event. With retainUntilConsumed the event waits for the first
     * listener when none is attached yet.
     */
    public static void pluginNotifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        // Copied to a local so that a concurrent load() cannot swap the instance between the null
        // check and the call.
        PushNotificationsPlugin plugin = instance;
        if (plugin != null) {
            plugin.notifyListeners(eventName, data, retainUntilConsumed);
        }
    }

    public static JSObject getJSObject(Bundle bundle) {
        JSObject object = new JSObject();
        for (String key : bundle.keySet()) {
            object.put(key, bundle.get(key));
        }
        return object;
    }

    public static boolean isAppInBackground(Context context) {
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        // Only IMPORTANCE_FOREGROUND counts as foreground; a process that is merely visible or
        // running a service reports as background.
        ActivityManager.getMyMemoryState(processInfo);
        return processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
