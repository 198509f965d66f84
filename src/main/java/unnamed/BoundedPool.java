package unnamed;

/** A pool that keeps at most a fixed number of released objects. */
public class BoundedPool <T> implements Pool<T> {

  public final Object[] items;
  public int size;

  /**
   * Creates a pool with a maximum capacity. This pool will only cache up to {@code maxFree}
   * released items; further released items are not kept.
   *
   * @param maxFree The maximum number of objects to cache in this pool.
   */
  public BoundedPool(int maxFree) {
    if (maxFree <= 0) {
      throw new IllegalArgumentException("The max pool size must be > 0");
    }
    this.items = new Object[maxFree];
  }

  @Override
  public boolean release(T item) {
    if (this.size < items.length) {
      items[this.size] = item;
      this.size++;
      return true;
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  @Override
  public T acquire() {
    // Last in, first out; returns null when empty.
    if (this.size > 0) {
      final int lastIndex = this.size - 1;
      final T result = (T) this.items[lastIndex];
      // Clears the slot so the pool holds no reference to a handed-out object.
      this.items[lastIndex] = null;
      this.size--;
      return result;
    }
    return null;
  }

  /**
   * Releases the first items passed in to this pool, as long as there is room for them.
   *
   * @param releasedItems The items to release
   * @param count The number of leading items to release.
   */
  @Override
  public void releaseAll(T[] releasedItems, int count) {
    // Takes at most count leading items; items beyond free space are dropped. With capacity 3
    // and size 2, releasing 3 items keeps only the first.
    final int freeCountToAdd = releasedItems.length > count ? count : releasedItems.length;
    for (int i = 0; i < freeCountToAdd; i++) {
      T item = releasedItems[i];
      if (this.size < items.length) {
        items[this.size] = item;
        this.size++;
      }
    }
  }

}
