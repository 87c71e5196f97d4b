/*
 * A mutable pair of integer screen coordinates.
 */
package unnamed;

public final class ScreenPoint
{
  public int x;
  public int y;
  
  public ScreenPoint() {}
}
