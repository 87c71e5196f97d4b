package unnamed;

import java.util.Vector;

/**
 * Maps int keys to growable lists of short values, using chained buckets.
 */
public class ShortMultiMap
{

  /** Contains all the buckets */
  private HashEntry[] buckets;
  
  /** The number of items stored in this layer. */
  private int size;

  /** The limit on how full the buckets will get, in percent.  If the
   * map is more full than this before an insertion, you will get a
   * rehashing event. */
  private int loadFactor;

  /** True if the bucket count is a power of two. */
  private boolean powerOfTwo;

  public ShortMultiMap(int capacity)
  {
    // The capacity argument is ignored: the map always starts at 2048 with 75% load.
    this(2048,75);
  }

  /**
   * Leaves buckets null, so put, get or clear on this instance fail.
   */
  public ShortMultiMap()
  {
  }
    
  /** Construct a map with the specified maximum capacity
   * and a maximum load factor given as a percentage.
   *
   * @param capacity the capacity you want
   * @param percentage the maximum occupancy */
  private ShortMultiMap(int capacity, int percentage)
  {
    // With 2048 at 75% this gives 2730 buckets, which is not a power of two, so indexing uses
    // modulo.
    int bigCapacity = (int) ((capacity * 100) / percentage);

    // Find the smallest power of two not below the capacity.
    int bucketCount = 1;
    while (bigCapacity > bucketCount)
      bucketCount = (bucketCount << 1);

    // The capacity is a power of two only if it equals that value.
    powerOfTwo = (bucketCount == bigCapacity);

    buckets = new HashEntry[bigCapacity];
    size = 0;
    loadFactor = percentage;
  }

  
  /** Add one value to the entry of a key.
   *
   * @param key the key
   * @param value is short value which adds to k entry
   */
  public final boolean put(
                           int key, short value)
  {
    boolean isNew=true;//value is insert (if successful)
    // Check whether we need to expand the table.
    if (((size * 100) / buckets.length) > loadFactor)
    { // Make a bigger array.
      boolean pot = powerOfTwo;
      // Doubles to a power of two when the table is one; otherwise it grows to 2n-1.
      int ncap = pot ? (buckets.length << 1)
        : ((buckets.length << 1) - 1);
      HashEntry[] nbuckets = new HashEntry[ncap];
      // Rehash each element in each bucket.
      for (int i = 0; i < buckets.length; ++i)
      {
        HashEntry oe = buckets[i];
        while (oe != null)
        { // Find the bucket for OE.
          int index = pot
            ? ((oe.hash & 0x7fffffff) & (ncap - 1))
            : ((oe.hash & 0x7fffffff) % ncap);
          // Get insertion point (INS).
          HashEntry ins = nbuckets[index];
          if (ins != null)
          { // There are other entries.  Find last entry.
            while (ins.next != null)
              ins = ins.next;
            // Insert new record after INS.
            ins.next = oe;
          }
          else // No other entries.
            nbuckets[index] = oe;

          // Point to the next entry that needs to be put
          // in the bucket list.
          HashEntry next = oe.next;
          // End the list that starts at OE.
          oe.next = null;
          // Handle the remaining entries.
          oe = next;
        } // while (oe != null)
      } // for (i = 0; i < buckets.length; ...)
      buckets = nbuckets;
    } // if (size > threshold)


    int index=0;
    if (powerOfTwo){
        index = (key & 0x7fffffff) & (buckets.length - 1);
    } else{
        index = (key & 0x7fffffff) % buckets.length;
    }
      
    HashEntry entry;
    if ((entry = buckets[index]) == null) 
    {
        // Each key starts with room for 3 values; count is the number used.
        entry = new HashEntry(key,new short[3]);
        entry.values[0] = value;
        entry.count++;
        buckets[index] = entry;
    } 
    else 
    {
        HashEntry last = null;
        do 
        {
            if (entry.hash == key)
            {
                entry.count++;
                // The array is doubled once it is full, so there is always room for the value
                // placed at count-1.
                if (entry.count == entry.values.length)
                {
                    short[] values = new short[entry.values.length<<1];
                    System.arraycopy(entry.values,0,values,0,entry.values.length);
                    entry.values = values;
                }
                entry.values[entry.count-1] = value;
                isNew=false;
                break;
            }
            last = entry;                        
        } while ((entry = entry.next) != null);

        if (isNew) 
        {
            entry = new HashEntry(key,new short[3]);
            entry.values[0] = value;
            entry.count++;
            last.next = entry;
        }        
    }
    // size counts distinct keys, not values, and it drives the resize check.
    if (isNew) size++;
    return true;
  } // put(int, short)

  public final HashEntry get(int key)
  {     
    int index;
    if (powerOfTwo)
    {
      index = (key & 0x7fffffff) & (buckets.length - 1);
    }
    else
    {
      index = (key & 0x7fffffff) % buckets.length;
    }
    
    HashEntry entry;
    if ((entry = buckets[index]) == null) 
    {
      // No collision.
      return null;
    } 
    else 
    {      
      do 
      {
        if (entry.hash == key)
          break;
      } while ((entry = entry.next) != null);
    }
    // Returns null when the key is absent.
    return entry;    
  }    

  // Remove all the entries.
  public final void clear()
  {
    for (int i = 0; i < buckets.length; ++i)
      buckets[i] = null;     
    size = 0;
  } // clear()

// Split a line into words using a symbol as divider
  public static String[] split(String original,String separ)
{
    String str;
    String tempBuffer="";
    int pos = 0;
    
    Vector nodes = new Vector();

    str = original;
    
    while(str.startsWith(separ))
      str = str.substring(1,str.length());
    
    pos = (str.indexOf(separ));
    
    while (pos > 0) 
    {
      pos = (str.indexOf(separ));
      if (pos > 0)
      {
        tempBuffer = (str.substring(0,pos));
        str = (str.substring(pos,str.length()));
      }
      
      if (!tempBuffer.startsWith(separ))
      {
        nodes.addElement(tempBuffer);
      }
      
      int count = 0;
      while (str.startsWith(separ))
      {
        count = count+1;
        if(count>=2)
        {
          nodes.addElement("");
        }
        
        str = str.substring(1,str.length());
        
        pos = (str.indexOf(separ));
      }
      
      count = 0;
    }
    
    if (pos < 0) 
    {
      nodes.addElement(str);
    }
    
    Vector tempNodes = nodes;
    // Copy in array
    String[] retorno = new String[tempNodes.size()];

    for (int n = 0; n <= tempNodes.size()-1; n++)
    {
      retorno[n]=(String)tempNodes.elementAt(n);
    }
    return retorno;
  }// split
}
