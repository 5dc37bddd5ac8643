package events;

import org.greenrobot.eventbus.EventBus;

/**
 * The one event bus the screens share.
 */
public class EventBusHolder {

    /**
     * Always returns EventBus.getDefault(), so every screen posts and registers on the same bus,
     * sticky events included.
     */
    public static EventBus getBus() {
        return EventBus.getDefault();
    }
}
