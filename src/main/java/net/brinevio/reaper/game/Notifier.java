/*
 * Static front for one notification service. The constructor stores the newest instance, and the
 * static methods send numbered events through EventDispatcher only when that instance reports
 * isReady. The codes are 2 for start, 3 for pause, 4 for resume and 5 for a message batch;
 * logWarning and logInfo wrap their text in a one-element Message array of type 1 or 0. A subclass
 * must be constructed before any static call, because each call reads the stored instance.
 */
package net.brinevio.reaper.game;

import mojo.Platform;
import mojo.Service;

public abstract class Notifier extends Service {
    private static Notifier instance;
    private boolean enabled;

    public Notifier() {
        instance = this;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    // Marks the service enabled and sends event 2
    public static void start() {
        ((Notifier)instance).enabled = true;
        // enabled is set before the readiness check, so it stays true even when no event is sent.
        if(instance.isReady()) {
            EventDispatcher.send(instance, 2, null);
        }

    }

    // Sends event 3
    public static void pause() {
        if(instance.isReady()) {
            EventDispatcher.send(instance, 3, null);
        }

    }

    // Sends event 4
    public static void resume() {
        if(instance.isReady()) {
            EventDispatcher.send(instance, 4, null);
        }

    }

    // Dispatches a single message of type 1
    public static void logWarning(String text) {
        if(instance.isReady()) {
            Message mgr = new Message();
            mgr.setType(1);
            mgr.setText(text);
            dispatch(new Message[]{mgr});
        }
    }

    // Dispatches a single message of type 0
    public static void logInfo(String text) {
        if(instance.isReady()) {
            Message mgr = new Message();
            mgr.setType(0);
            mgr.setText(text);
            Platform.currentTimeMillis();
            dispatch(new Message[]{mgr});
        }
    }

    // Sends the messages as event 5
    private static void dispatch(Message[] messages) {
        if(instance.isReady()) {
            EventDispatcher.send(instance, 5, messages);
        }

    }

    public abstract void onMessage(final String text);
    public abstract void onFlush();
    public abstract void onClose();
}
