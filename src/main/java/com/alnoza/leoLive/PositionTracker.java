package com.alnoza.leoLive;

import unnamed.CelestialBody;
import unnamed.CurvePoint;
import unnamed.DateTime;
import unnamed.Distance;
import unnamed.Ephemeris;
import unnamed.GeoPoint;

public final class PositionTracker implements Runnable
{
	private CurvePoint refA        = null;
	private CurvePoint refB        = null;
	private Distance   offset      = null;
	private GeoPoint   lastPosition = null;
  
	/**
	 * The polling thread starts from the constructor and runs until interrupted.
	 */
	public PositionTracker()
	{
		(new Thread(this)).start();
	}
	
	public final CurvePoint getRefA()
	{
		return this.refA;
	}
  
	public final CurvePoint getRefB()
	{
		return this.refB;
	}
  
	public final Distance getOffset()
	{
		return this.offset;
	}
  
	public final void run()
	{
		Thread.currentThread();
		while (true)
		{
			try
			{
				// Poll every 5 s until a first result exists, then every 60 s.
				Thread.sleep(this.lastPosition == null ? 5000 : 60000);
				GpsReader tracker = GpsTrackLive.getGpsTracker();
				if ( tracker != null && tracker.hasFix() )
				{
					GeoPoint position = tracker.getPosition();
					DateTime date     = tracker.getLocalDate();
					// Only recompute once the position has moved far enough
					if (this.lastPosition == null || !this.lastPosition.distanceTo(position).lessThan(100000L))
					{
						Distance time = date.getDayNumber();
						CelestialBody calcA = Ephemeris.sunAt(time);
						this.refA = calcA.getCoordinates().toHorizontal(position, time);
						CelestialBody calcB = Ephemeris.moonAt(time);
						this.refB = calcB.getCoordinates().toHorizontal(position, time);
						Distance distance = calcA.getLongitude().subtract(calcB.getLongitude());
						// (1 + cos(PI - difference)) / 2
						distance = Distance.cos(Distance.PI.subtract(distance)).add(new Distance(1L)).divide(new Distance(2L));
						this.offset = distance;
						this.lastPosition = position;
					}
				}
			}
			catch (InterruptedException interruptedexception)
			{
				// Interruption is the only way this loop ends.
				return;
			}
		}
	}
}
