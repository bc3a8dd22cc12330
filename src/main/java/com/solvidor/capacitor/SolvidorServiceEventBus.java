package com.solvidor.capacitor;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Central event bus for Solvidor client lifecycle events and audio control actions.
 *
 * <p>A lazily created singleton that carries action commands, status transitions,
 * audio route state and the subscriber-connected flag via {@link MutableLiveData}.
 *
 * <p>All posts use {@link MutableLiveData#postValue}, so they may be made from any thread.
 */
public class SolvidorServiceEventBus {

  /** Audio route state snapshot posted to the audio state LiveData. */
  public static class AudioRouteState {
    public final String route;
    public final String name;

    public AudioRouteState(String route, String name) {
      this.route = route;
      this.name = name;
    }
  }

  public static final String STATUS_CONNECTED            = "CONNECTED";
  public static final String STATUS_DISCONNECTED         = "DISCONNECTED";
  public static final String STATUS_SUBSCRIBER_CONNECTED = "SUBSCRIBER_CONNECTED";

  public static final String ACTION_HANGUP               = "HANGUP";
  public static final String ACTION_MUTE                 = "MUTE";
  public static final String ACTION_UNMUTE               = "UNMUTE";
  public static final String ACTION_SPEAKER_ON           = "SPEAKER_ON";
  public static final String ACTION_SPEAKER_OFF          = "SPEAKER_OFF";
  /** Advance to the next available audio output route. */
  public static final String ACTION_CYCLE_AUDIO_ROUTE    = "CYCLE_AUDIO_ROUTE";

  private static SolvidorServiceEventBus instance;

  private final MutableLiveData<String> actionLiveEvent = new MutableLiveData<>();
  private final MutableLiveData<String> statusLiveEvent = new MutableLiveData<>();
  /**
   * Starts at false so getValue is never null before the first post.
   */
  private final MutableLiveData<Boolean> subscriberConnectedEvent = new MutableLiveData<>(false);
  private final MutableLiveData<AudioRouteState> audioStateLiveEvent = new MutableLiveData<>();

  private SolvidorServiceEventBus() {}

  /**
   * Synchronized so that first calls racing from different threads still create only one instance.
   */
  public static synchronized SolvidorServiceEventBus getInstance() {
    if (instance == null) {
      instance = new SolvidorServiceEventBus();
    }
    return instance;
  }

  // --- Action ---

  public LiveData<String> getAction() {
    return actionLiveEvent;
  }

  public void postAction(String action) {
    // postValue applies the value later on the main thread, so if several actions are posted
    // before then, observers see only the last one. A newly attached observer also receives the
    // latest action again.
    actionLiveEvent.postValue(action);
  }

  // --- Status ---

  public LiveData<String> getStatus() {
    return statusLiveEvent;
  }

  public void postStatus(String status) {
    statusLiveEvent.postValue(status);
  }

  /**
   * Clears the call status to null and resets the subscriber-connected flag to false.
   */
  public void resetCallState() {
    // Null means no call, so status observers must accept null. Both posts take effect later on
    // the main thread, not when this returns.
    statusLiveEvent.postValue(null);
    subscriberConnectedEvent.postValue(false);
  }

  // --- Audio route state ---

  public LiveData<AudioRouteState> getAudioState() {
    return audioStateLiveEvent;
  }

  public void postAudioState(String route, String name) {
    // A new immutable object per post, so a delivered snapshot never changes afterwards.
    audioStateLiveEvent.postValue(new AudioRouteState(route, name));
  }

  // --- Subscriber-connected signal ---

  /** Whether a remote subscriber is connected; starts as {@code false}. */
  public LiveData<Boolean> getSubscriberConnected() {
    return subscriberConnectedEvent;
  }

  public void postSubscriberConnected(boolean connected) {
    subscriberConnectedEvent.postValue(connected);
  }
}
