/*
 * Holds a hash, a short array with a count, and a next link for chaining.
 */
package unnamed;

public final class HashEntry {
  public final int hash;
  public short [] values;
  public short count;
  public HashEntry next;

  public HashEntry(int key, short [] data) {
    this.hash = key;
    this.values = data;
  }
}
