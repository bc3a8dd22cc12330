/*
 * Robolectric tests for what happens after a call rings. Each test rings through the
 * MessagingServiceTest helpers, opens the PendingIntent the notification holds, and checks the
 * outcome. A local HttpServer records reject requests so their method and body can be asserted.
 * Two helpers check the shared results: assertCallCleared expects the notifications gone and the
 * prewarm service stopped, and assertAppOpenedWithTheCall expects MainActivity started with the
 * call's extras.
 */
package com.capacitorjs.plugins.pushnotifications;

import static com.capacitorjs.plugins.pushnotifications.MessagingServiceTest.message;
import static com.capacitorjs.plugins.pushnotifications.MessagingServiceTest.notifications;
import static com.capacitorjs.plugins.pushnotifications.MessagingServiceTest.receive;
import static com.capacitorjs.plugins.pushnotifications.MessagingServiceTest.ring;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    private HttpServer server;
    /**
     * Capacity 4: the handler runs on the server's thread, and add() throws if more than four
     * rejects arrive in one test.
     */
    private final BlockingQueue<String> rejects = new ArrayBlockingQueue<>(4);
    private String rejectUrl;

    @Before
    public void startRejectServer() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back after start() to build
        // rejectUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/reject", exchange -> {
            rejects.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with length -1 sends no response body; HttpURLConnectionPost only logs
            // the status code anyway.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        rejectUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/reject";
    }

    @After
    public void stopRejectServer() {
        server.stop(0);
    }

    private static Activity open(Class<? extends Activity> type, android.app.PendingIntent pendingIntent) {
        // getSavedIntent returns the Intent wrapped by the PendingIntent, so the activity starts
        // with exactly the extras the notification would deliver.
        return Robolectric.buildActivity(type, shadowOf(pendingIntent).getSavedIntent()).setup().get();
    }

    private static void assertCallCleared() {
        assertEquals(0, notifications().size());
        // Stopped-service intents are recorded in order, and this call consumes the next one.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(VoIPPrewarmService.class.getName(), stopped.getComponent().getClassName());
    }

    private static void assertAppOpenedWithTheCall(String sessionId) {
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("city.waffle.manager.dev.MainActivity", main.getComponent().getClassName());
        StringBuilder call = new StringBuilder();
        // A missing extra is appended as "null", which makes the expected string fail to match.
        for (String key : new String[] {"messageType", "tap", "action", "title", "session_id", "token", "pickup_url", "voip_action"}) {
            call.append(main.getStringExtra(key)).append(' ');
        }
        // The values are joined by single spaces with one trailing space, so every extra must
        // match its slot exactly, in this order.
        assertEquals("voip background IncomingCall Front door " + sessionId + " token https://calls.invalid/pickup pickup ", call.toString());
    }

    @Test
    public void screenShowsTheCallerIgnoresBackAndClosesOnItsOwnCutOff() {
        Activity screen = open(FullscreenActivity.class, ring("s10", rejectUrl).fullScreenIntent);

        assertEquals("Front door", ((TextView) screen.findViewById(R.id.call_title)).getText().toString());
        ((FullscreenActivity) screen).getOnBackPressedDispatcher().onBackPressed();
        // A cut-off for a different session id leaves this screen alone; only the matching s10
        // cut-off finishes it.
        receive(message("CutOffCall", "another call", System.currentTimeMillis() / 1000, rejectUrl));
        assertFalse(screen.isFinishing());
        receive(message("CutOffCall", "s10", System.currentTimeMillis() / 1000, rejectUrl));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pickUpOnTheScreenOpensTheAppWithTheCall() {
        Activity screen = open(FullscreenActivity.class, ring("s11", rejectUrl).fullScreenIntent);

        // performClick runs the click listener synchronously on the test thread.
        screen.findViewById(R.id.pick_up).performClick();

        assertCallCleared();
        assertAppOpenedWithTheCall("s11");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void answerButtonOpensTheAppWithTheCall() {
        // actions[1] is the answer action, whose intent targets OnNotificationReceiverActivity on
        // this SDK level.
        Activity receiver = open(OnNotificationReceiverActivity.class, ring("s12", rejectUrl).actions[1].actionIntent);

        assertCallCleared();
        assertAppOpenedWithTheCall("s12");
        assertTrue(receiver.isFinishing());
    }

    @Test
    public void rejectOnTheScreenPostsTheSessionId() throws Exception {
        Activity screen = open(FullscreenActivity.class, ring("s13", rejectUrl).fullScreenIntent);

        screen.findViewById(R.id.reject).performClick();

        // poll waits up to 10 seconds because the POST runs on the AsyncTask background thread; a
        // null result means no request arrived.
        assertEquals("POST {\"session_id\":\"s13\"}", rejects.poll(10, TimeUnit.SECONDS));
        assertCallCleared();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rejectButtonBroadcastBelowAndroid12PostsTheSessionId() throws Exception {
        // Set before ring() so the notification is built for a target below Android 12; the
        // assertion below checks that the reject action then points at the receiver.
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 30;
        Notification call = ring("s14", rejectUrl);
        Intent cancel = shadowOf(call.actions[0].actionIntent).getSavedIntent();
        assertEquals(OnNotificationOpenReceiver.class.getName(), cancel.getComponent().getClassName());

        // Delivers the broadcast by calling onReceive directly with the saved intent.
        new OnNotificationOpenReceiver().onReceive(RuntimeEnvironment.getApplication(), cancel);

        assertEquals("POST {\"session_id\":\"s14\"}", rejects.poll(10, TimeUnit.SECONDS));
        assertCallCleared();
    }

    @Test
    public void failedRejectRequestIsLoggedNotThrown() throws Exception {
        // With the server stopped first, the request to rejectUrl fails to connect.
        server.stop(0);

        // get() blocks until doInBackground returns, so the error log lines exist before they are
        // read.
        new HttpURLConnectionPost().execute(rejectUrl, "s15").get(10, TimeUnit.SECONDS);
        // A null URL makes new URL(null) throw before any connection opens, which covers the
        // second failure path.
        new HttpURLConnectionPost().execute(null, "s15").get(10, TimeUnit.SECONDS);

        List<String> errors = ShadowLog.getLogsForTag("HttpURLConnectionPost").stream()
            .filter(log -> log.type == Log.ERROR).map(log -> log.msg).collect(Collectors.toList());
        assertTrue(errors.toString(), errors.stream().anyMatch(error -> error.startsWith("POST " + rejectUrl + " failed")));
        assertTrue(errors.toString(), errors.stream().anyMatch(error -> error.startsWith("POST null failed")));
    }
}
