/*
 * Robolectric tests that follow native events all the way to the web app. They use a real bridge
 * from MainActivityTest.start, add listeners by posting addListener through the androidBridge
 * JavaScript interface, and read the JavaScript the bridge then evaluates in the WebView. sent()
 * syncs with the plugin thread and then the main looper, so each check sees the newest message.
 */
package com.capacitorjs.plugins.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import city.waffle.manager.dev.MainActivityTest;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsPluginTest {

    /** Adds a listener as the web app's addListener does, and returns what the WebView was sent last. */
    private static String listen(Bridge bridge, String eventName) throws InterruptedException {
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // The callbackId is "<event>-listener", which the asserts search for in the evaluated
        // JavaScript to tell which listener was called.
        handler.postMessage("{\"callbackId\":\"" + eventName + "-listener\",\"pluginId\":\"PushNotifications\","
            + "\"methodName\":\"addListener\",\"options\":{\"eventName\":\"" + eventName + "\"}}");
        return sent(bridge);
    }

    /** Waits for the bridge's plugin thread, then delivers what it posted to the WebView. */
    private static String sent(Bridge bridge) throws InterruptedException {
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        // Plugin calls run on the bridge's own thread; queuing a countdown there and waiting for
        // it ensures all earlier work on that thread has finished.
        bridge.execute(pluginThreadDone::countDown);
        assertTrue(pluginThreadDone.await(10, TimeUnit.SECONDS));
        // Results reach the WebView through the main looper, so the looper must be drained before
        // the last evaluated JavaScript is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void newTokenAndPlainMessagesReachTheWebApp() throws InterruptedException {
        Bridge bridge = MainActivityTest.start().getBridge();
        listen(bridge, "registration");
        listen(bridge, "pushNotificationReceived");

        // Both listeners are attached first because these events are sent without retaining, so an
        // event sent before addListener would be dropped.
        Robolectric.setupService(MessagingService.class).onNewToken("fcm-token");
        String registration = sent(bridge);
        Bundle data = new Bundle();
        data.putString("google.message_id", "m1");
        data.putString("greeting", "hello");
        // A plain data message with no VoIP keys must still arrive as pushNotificationReceived,
        // carrying its id and data.
        MessagingServiceTest.receive(new RemoteMessage(data));
        String received = sent(bridge);

        assertTrue(registration, registration.contains("\"callbackId\":\"registration-listener\""));
        assertTrue(registration, registration.contains("\"data\":{\"value\":\"fcm-token\"}"));
        assertTrue(received, received.contains("\"callbackId\":\"pushNotificationReceived-listener\""));
        assertTrue(received, received.contains("\"id\":\"m1\""));
        assertTrue(received, received.contains("\"data\":{\"greeting\":\"hello\"}"));
    }

    @Test
    public void notificationTapOpensTheAppAndWaitsForTheWebAppsListener() throws InterruptedException {
        Bridge bridge = MainActivityTest.start().getBridge();
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), OnNotificationOpenReceiver.class);
        tap.putExtra("google.message_id", "m2");

        // No listener is attached yet: the tap starts MainActivity, and the event waits until the
        // listener below attaches.
        new OnNotificationOpenReceiver().onReceive(RuntimeEnvironment.getApplication(), tap);

        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("city.waffle.manager.dev.MainActivity", main.getComponent().getClassName());
        assertEquals("notification", main.getStringExtra("messageType"));
        assertEquals("m2", main.getStringExtra("google.message_id"));
        // The waiting event is delivered as soon as addListener runs, so listen() returns it
        // directly.
        String received = listen(bridge, "pushNotificationReceived");
        assertTrue(received, received.contains("\"google.message_id\":\"m2\""));
        assertTrue(received, received.contains("\"tap\":\"foreground\""));
    }
}
