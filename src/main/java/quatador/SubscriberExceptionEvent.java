package quatador;

import org.greenrobot.eventbus.EventBus;

/**
 * Wrapper class for exceptions thrown by event subscriber methods, useful for generic exception
 * handlers
 */
public final class SubscriberExceptionEvent {

    /** The Throwable thrown by a subscriber */
    public final Throwable throwable;

    /** The original event */
    public final Object event;

    /** The subscriber that threw the Throwable */
    public final Object subscriber;

    /**
     * The bus argument is accepted but not stored; the throwable, event and subscriber are kept as
     * given, without null checks.
     */
    public SubscriberExceptionEvent(
            EventBus eventBus, Throwable throwable, Object event, Object subscriber) {
        this.throwable = throwable;
        this.event = event;
        this.subscriber = subscriber;
    }
}
