package unnamed;

public abstract class DisplayRenderer
{
  protected DisplayRenderer() {}
  
  public static DisplayRenderer create(LocationCriteria criteria)
    throws GpsException
  {
      return GpsLocationProvider.create(criteria);
  }
  
  public abstract void setListener(LocationListener listener, int interval, int timeout, int maxAge);
  
  public abstract void reset();
  
  public abstract int getFixState();
}
