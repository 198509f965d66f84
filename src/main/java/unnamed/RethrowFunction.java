package unnamed;

import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;

public final class RethrowFunction implements SQLiteEventStore.Function {
  public static final RethrowFunction INSTANCE = new RethrowFunction();

  @Override
  public Object apply(Object o) {
    SQLiteEventStore.rethrow((Throwable) o);
    // Gives the method an exit without a value; if reached, throwing null raises
    // NullPointerException.
    throw null;
  }
}
