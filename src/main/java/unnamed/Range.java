package unnamed;

public final class Range
{
  public int low;
  public int high;
  
  public Range() {}
}
