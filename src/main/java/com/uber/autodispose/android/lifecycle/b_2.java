package com.uber.autodispose.android.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.uber.autodispose.OutsideScopeException;
import com.uber.autodispose.lifecycle.CorrespondingEventsFunction;
import com.uber.autodispose.lifecycle.LifecycleEndedException;

import scope.EventScopeProvider;

import io.reactivex.c_2;
import io.reactivex.m_2;

/** A shell implementation for autodisposing within Android {@link Lifecycle} types. */
public final class b_2 implements EventScopeProvider<Lifecycle.Event> {

  private final LifecycleEventsObservable b;
  private final CorrespondingEventsFunction<Lifecycle.Event> a_4;

  /**
   * One events observable is built per provider and handed to every scope it serves.
   */
  private b_2(
          Lifecycle lifecycle,
          CorrespondingEventsFunction<Lifecycle.Event> correspondingEvents) {
    this.b = new LifecycleEventsObservable(lifecycle);
    this.a_4 = correspondingEvents;
  }

  /**
   * Gets a {@link b_2} tied to the given {@code lifecycle} using the presumed
   * correct matching events (e.g. "end when destroyed").
   *
   * @param lifecycle a given lifecycle to tie into, probably from a lifecycle owner
   * @return a new scope provider
   * @see #h(Lifecycle, CorrespondingEventsFunction)
   */
  public static b_2 f(Lifecycle lifecycle) {
    return h(lifecycle, c);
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
   * @see #f(Lifecycle)
   * @see #j(LifecycleOwner, Lifecycle.Event)
   */
  public static b_2 g(
          Lifecycle lifecycle, Lifecycle.Event endEvent) {
    // Unlike f, this never throws LifecycleEndedException, since b_3 returns endEvent whatever the
    // last event was.
    return h(lifecycle, new b_3(endEvent));
  }

  /**
   * Gets a {@link b_2} tied to the given {@code lifecycle} which will end based
   * on the {@link Lifecycle.Event event} emitted by the {@code correspondingEvents}.
   *
   * @param lifecycle a given lifecycle to tie into, probably from a lifecycle owner
   * @return a new scope provider
   * @see Lifecycle.State
   * @see #f(Lifecycle)
   * @see #j(LifecycleOwner, Lifecycle.Event)
   */
  public static b_2 h(
          Lifecycle lifecycle, CorrespondingEventsFunction<Lifecycle.Event> correspondingEvents) {
    return new b_2(lifecycle, correspondingEvents);
  }

  /**
   * Gets a {@link b_2} tied to {@link LifecycleOwner#getLifecycle()} using the
   * presumed correct matching events (e.g. "end when destroyed").
   *
   * @param owner a given lifecycle owner
   * @return a new scope provider
   * @see #f(Lifecycle)
   */
  public static b_2 i(LifecycleOwner owner) {
    return f(owner.getLifecycle());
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
   * @see #g(Lifecycle, Lifecycle.Event)
   */
  public static b_2 j(
          LifecycleOwner owner, Lifecycle.Event endEvent) {
    return g(owner.getLifecycle(), endEvent);
  }

  /**
   * Default mapping used by f and i.
   */
  private static final CorrespondingEventsFunction<Lifecycle.Event> c = b_2::k;

  /**
   * Maps the last seen event to the one that ends a scope opened then: create ends at destroy,
   * start at stop, resume at pause, and pause at stop. After ON_STOP, ON_DESTROY or ON_ANY no end
   * event lies ahead, so binding throws LifecycleEndedException.
   */
  private static Lifecycle.Event k(Lifecycle.Event last)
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
    return a_4;
  }

  @Override
  public m_2<Lifecycle.Event> lifecycle() {
    return b;
  }

  @Override
  public c_2 requestScope() {
    return com.uber.autodispose.lifecycle.b_2.e(this);
  }

  @Override
  public Lifecycle.Event peekLifecycle() {
    // Always refresh first
    b.backfillEventsIfNeeded();
    return b.getValue();
  }

  /**
   * Ignores the last event and always answers the fixed event, so binding after that event has
   * already passed does not throw here.
   */
  private static class b_3
          implements CorrespondingEventsFunction<Lifecycle.Event> {
    private final Lifecycle.Event a;

    b_3(Lifecycle.Event event) {
      this.a = event;
    }

    @Override
    public Lifecycle.Event apply(Lifecycle.Event lastEvent) throws OutsideScopeException {
      return a;
    }
  }
}
