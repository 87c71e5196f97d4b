package unnamed;

/**
 * Chained bucket node; next links entries sharing one bucket.
 */
public final class HashEntry {
  public final int key;
  public short [] data;
  public short count;
  public HashEntry next;

  public HashEntry(int key, short [] data) {
    this.key = key;
    this.data = data;
  }
}
