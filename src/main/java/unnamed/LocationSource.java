/*
 * Abstract location provider. Instances come from getInstance, which hands the criteria to
 * GpsLocationProvider and lets any GpsException pass through.
 */
package unnamed;

public abstract class LocationSource
{
  protected LocationSource() {}
  
  public static LocationSource getInstance(LocationCriteria criteria)
    throws GpsException
  {
      return GpsLocationProvider.create(criteria);
  }
  
  public abstract void setListener(LocationListener listener, int interval, int timeout, int maxAge);
  
  public abstract void reset();
  
  public abstract int getState();
}
