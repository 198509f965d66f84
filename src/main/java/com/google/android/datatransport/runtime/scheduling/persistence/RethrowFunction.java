/*
 * Stateless function that always throws, wrapping its argument as the cause of a
 * SynchronizationException about a database open timeout.
 */
package com.google.android.datatransport.runtime.scheduling.persistence;

import com.google.android.datatransport.runtime.synchronization.SynchronizationException;

public final class RethrowFunction implements SQLiteEventStore.Function {
  public static final RethrowFunction INSTANCE = new RethrowFunction();

  @Override
  public Object apply(Object o) {
    // An argument that is not a Throwable fails this cast with ClassCastException instead.
    throw new SynchronizationException("Timed out while trying to open db.", (Throwable) o);
  }
}
