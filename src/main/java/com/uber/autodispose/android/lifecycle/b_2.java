package com.uber.autodispose.android.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.uber.autodispose.OutsideScopeException;
import com.uber.autodispose.lifecycle.CorrespondingEventsFunction;
import com.uber.autodispose.lifecycle.LifecycleEndedException;

import com.uber.autodispose.lifecycle.LifecycleScopeProvider;
import com.uber.autodispose.lifecycle.LifecycleScopes;

import io.reactivex.CompletableSource;
import io.reactivex.Observable;

/** A shell implementation for autodisposing within Android {@link Lifecycle} types. */
public final class b_2 implements LifecycleScopeProvider<Lifecycle.Event> {

  private final LifecycleEventsObservable lifecycleObservable;
  private final CorrespondingEventsFunction<Lifecycle.Event> boundaryResolver;

  /**
   * One events observable is built per provider and handed to every scope it serves.
   */
  private b_2(
          Lifecycle lifecycle,
          CorrespondingEventsFunction<Lifecycle.Event> correspondingEvents) {
    this.lifecycleObservable = new LifecycleEventsObservable(lifecycle);
    this.boundaryResolver = correspondingEvents;
  }

  /**
   * Gets a {@link b_2} tied to the given {@code lifecycle} using the presumed
   * correct matching events (e.g. "end when destroyed").
   *
   * @param lifecycle a given lifecycle to tie into, probably from a lifecycle owner
   * @return a new scope provider
   * @see #from(Lifecycle, CorrespondingEventsFunction)
   */
  public static b_2 from(Lifecycle lifecycle) {
    return from(lifecycle, DEFAULT_CORRESPONDING_EVENTS);
  }

  /**
   * Gets a {@link b_2} tied to the given {@code lifecycle} which will only end
   * at the given lifecycle event. This is useful for unconditional cleanup, for example, if
   * initialized in {@link Lifecycle.Event#ON_CREATE} end at {@link Lifecycle.Event#ON_DESTROY}.
   *
   * @param lifecycle a given lifecycle to tie into, probably from a lifecycle owner
   * @param endEvent the lifecycle event to bind to
   * @return a new scope provider
   * @see Lifecycle.State
   * @see #from(Lifecycle)
   * @see #from(LifecycleOwner, Lifecycle.Event)
   */
  public static b_2 from(
          Lifecycle lifecycle, Lifecycle.Event endEvent) {
    // Unlike from(Lifecycle), this never throws LifecycleEndedException, since UntilEventFunction
    // returns endEvent whatever the last event was.
    return from(lifecycle, new UntilEventFunction(endEvent));
  }

  /**
   * Gets a {@link b_2} tied to the given {@code lifecycle} which will end based
   * on the {@link Lifecycle.Event event} emitted by the {@code correspondingEvents}.
   *
   * @param lifecycle a given lifecycle to tie into, probably from a lifecycle owner
   * @return a new scope provider
   * @see Lifecycle.State
   * @see #from(Lifecycle)
   * @see #from(LifecycleOwner, Lifecycle.Event)
   */
  public static b_2 from(
          Lifecycle lifecycle, CorrespondingEventsFunction<Lifecycle.Event> correspondingEvents) {
    return new b_2(lifecycle, correspondingEvents);
  }

  /**
   * Gets a {@link b_2} tied to {@link LifecycleOwner#getLifecycle()} using the
   * presumed correct matching events (e.g. "end when destroyed").
   *
   * @param owner a given lifecycle owner
   * @return a new scope provider
   * @see #from(Lifecycle)
   */
  public static b_2 from(LifecycleOwner owner) {
    return from(owner.getLifecycle());
  }

  /**
   * Gets a {@link b_2} tied to the given {@link LifecycleOwner LifecycleOwner's}
   * {@link LifecycleOwner#getLifecycle()} which will only end at the given lifecycle event. This is
   * useful for unconditional cleanup, for example, if initialized in {@link
   * Lifecycle.Event#ON_CREATE} end at {@link Lifecycle.Event#ON_DESTROY}.
   *
   * @param owner a given lifecycle owner
   * @param endEvent the lifecycle event to bind to
   * @return a new scope provider
   * @see #from(Lifecycle, Lifecycle.Event)
   */
  public static b_2 from(
          LifecycleOwner owner, Lifecycle.Event endEvent) {
    return from(owner.getLifecycle(), endEvent);
  }

  /**
   * Default mapping used by from(Lifecycle) and from(LifecycleOwner).
   */
  private static final CorrespondingEventsFunction<Lifecycle.Event> DEFAULT_CORRESPONDING_EVENTS =
          b_2::correspondingEndEvent;

  /**
   * Maps the last seen event to the one that ends a scope opened then: create ends at destroy,
   * start at stop, resume at pause, and pause at stop. After ON_STOP, ON_DESTROY or ON_ANY no end
   * event lies ahead, so binding throws LifecycleEndedException.
   */
  private static Lifecycle.Event correspondingEndEvent(Lifecycle.Event last)
          throws OutsideScopeException {
    switch (last) {
      case ON_CREATE:
        return Lifecycle.Event.ON_DESTROY;
      case ON_START:
        return Lifecycle.Event.ON_STOP;
      case ON_RESUME:
        return Lifecycle.Event.ON_PAUSE;
      case ON_PAUSE:
        return Lifecycle.Event.ON_STOP;
      default:
        throw new LifecycleEndedException("Lifecycle has ended! Last event was " + last);
    }
  }

  @Override
  public CorrespondingEventsFunction<Lifecycle.Event> correspondingEvents() {
    return boundaryResolver;
  }

  @Override
  public Observable<Lifecycle.Event> lifecycle() {
    return lifecycleObservable;
  }

  @Override
  public CompletableSource requestScope() {
    return LifecycleScopes.resolveScopeFromLifecycle(this);
  }

  @Override
  public Lifecycle.Event peekLifecycle() {
    // Always refresh first
    lifecycleObservable.backfillEventsIfNeeded();
    return lifecycleObservable.getValue();
  }

  /**
   * Ignores the last event and always answers the fixed event, so binding after that event has
   * already passed does not throw here.
   */
  private static class UntilEventFunction
          implements CorrespondingEventsFunction<Lifecycle.Event> {
    private final Lifecycle.Event untilEvent;

    UntilEventFunction(Lifecycle.Event event) {
      this.untilEvent = event;
    }

    @Override
    public Lifecycle.Event apply(Lifecycle.Event lastEvent) throws OutsideScopeException {
      return untilEvent;
    }
  }
}
