package com.alnoza.leoLive;

import unnamed.PolarPosition;
import unnamed.PositionPair;
import unnamed.DateTime;
import unnamed.FieldElement;
import unnamed.SunMoonCalc;
import unnamed.GeoPoint;

public final class PositionTracker implements Runnable
{
	private PolarPosition refA        = null;
	private PolarPosition refB        = null;
	private FieldElement   offset      = null;
	private GeoPoint   lastPosition = null;
	private long       lastTime     = 0;
  
	/**
	 * The polling thread starts from the constructor and runs until interrupted.
	 */
	public PositionTracker()
	{
		(new Thread(this)).start();
	}
	
	public final PolarPosition getRefA()
	{
		return this.refA;
	}
  
	public final PolarPosition getRefB()
	{
		return this.refB;
	}
  
	public final FieldElement getOffset()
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
					// Recompute once the position has moved far enough, and each minute: the sun and
					// the moon move with the time too
					if (this.lastPosition == null || !this.lastPosition.distanceTo(position).lessThan(100000L)
							|| System.currentTimeMillis() - this.lastTime >= 60000L)
					{
						FieldElement time = date.toJulianDate();
						PositionPair calcA = SunMoonCalc.sunPosition(time);
						this.refA = calcA.getCoordinates().toHorizontal(position, time);
						PositionPair calcB = SunMoonCalc.moonPosition(time);
						this.refB = calcB.getCoordinates().toHorizontal(position, time);
						FieldElement distance = calcA.getLongitude().subtract(calcB.getLongitude());
						// (1 + cos(PI - difference)) / 2
						distance = FieldElement.cos(FieldElement.PI.subtract(distance)).add(new FieldElement(1L)).divide(new FieldElement(2L));
						this.offset = distance;
						this.lastPosition = position;
						this.lastTime = System.currentTimeMillis();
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
