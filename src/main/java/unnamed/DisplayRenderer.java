package unnamed;

public abstract class DisplayRenderer
{
  protected DisplayRenderer() {}
  
  public static DisplayRenderer create(LocationCriteria criteria)
    throws RenderException
  {
      return GpsLocationProvider.create(criteria);
  }
  
  public abstract void render(RenderTarget target, int arg1, int arg2, int arg3);
  
  public abstract void reset();
  
  public abstract int getStatus();
}
