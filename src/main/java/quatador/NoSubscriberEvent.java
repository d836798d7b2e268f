package quatador;

import org.greenrobot.eventbus.EventBus;

/** Wrapper class for an event that could not be delivered to any subscriber */
public final class NoSubscriberEvent {

    /** The original event that could not be delivered to any subscriber */
    public final Object event;

    /**
     * The bus argument is accepted but not stored; only the event is kept.
     */
    public NoSubscriberEvent(EventBus eventBus, Object event) {
        this.event = event;
    }
}
