/*
 * Robolectric tests for the event bus singleton. Observers registered with observeForever receive
 * posted actions, audio routes, status and the subscriber flag once the main looper runs.
 * resetCallState clears the status and the subscriber flag.
 */
package com.solvidor.capacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolvidorServiceEventBusTest {

    /**
     * The instance comes from getInstance, and the observers added in these tests are never
     * removed.
     */
    private final SolvidorServiceEventBus bus = SolvidorServiceEventBus.getInstance();

    private static void deliver() {
        // Posts are delivered on the main looper, so each check idles it first.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void actionsAndAudioRoutesReachObservers() {
        List<String> actions = new ArrayList<>();
        List<SolvidorServiceEventBus.AudioRouteState> routes = new ArrayList<>();
        bus.getAction().observeForever(actions::add);
        bus.getAudioState().observeForever(routes::add);

        bus.postAction(SolvidorServiceEventBus.ACTION_MUTE);
        bus.postAudioState("BLUETOOTH", "Car kit");
        deliver();

        assertTrue(actions.contains(SolvidorServiceEventBus.ACTION_MUTE));
        // Takes the newest route, since the observer may also have received an earlier value.
        SolvidorServiceEventBus.AudioRouteState route = routes.get(routes.size() - 1);
        assertEquals("BLUETOOTH", route.route);
        assertEquals("Car kit", route.name);
    }

    @Test
    public void statusAndSubscriberFlagFollowTheCallAndReset() {
        List<Boolean> subscriber = new ArrayList<>();
        bus.getSubscriberConnected().observeForever(subscriber::add);
        // The subscriber flag starts as false, and observeForever delivers that current value
        // immediately.
        assertEquals(List.of(false), subscriber);

        bus.postStatus(SolvidorServiceEventBus.STATUS_CONNECTED);
        bus.postSubscriberConnected(true);
        deliver();
        assertEquals(SolvidorServiceEventBus.STATUS_CONNECTED, bus.getStatus().getValue());
        assertEquals(List.of(false, true), subscriber);

        bus.resetCallState();
        deliver();
        assertNull(bus.getStatus().getValue());
        assertFalse(bus.getSubscriberConnected().getValue());
    }
}
