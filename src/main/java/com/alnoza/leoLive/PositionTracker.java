/*
 * Runs a background thread, started by the constructor, that reads the GPS fix from time to time
 * and computes the sun's and moon's horizontal positions and the moon's phase for that place and
 * time. The getters return whatever the thread computed last, and null until a fix has first been
 * handled.
 */
package com.alnoza.leoLive;

import unnamed.PolarPosition;
import unnamed.EclipticPosition;
import unnamed.DateTime;
import unnamed.FieldElement;
import unnamed.SunMoonCalc;
import unnamed.GeoPoint;

public final class PositionTracker implements Runnable
{
	private PolarPosition sun        = null;
	private PolarPosition moon        = null;
	private FieldElement   moonPhase      = null;
	private GeoPoint   lastPosition = null;
	private long       lastTime     = 0;
  
	public PositionTracker()
	{
		(new Thread(this)).start();
	}
	
	public final PolarPosition getSun()
	{
		return this.sun;
	}
  
	public final PolarPosition getMoon()
	{
		return this.moon;
	}
  
	public final FieldElement getMoonPhase()
	{
		return this.moonPhase;
	}
  
	public final void run()
	{
		while (true)
		{
			try
			{
				// Polls every 5 seconds until a first result exists, then once a minute.
				Thread.sleep(this.lastPosition == null ? 5000 : 60000);
				GpsReader tracker = GpsTrackLive.getGpsTracker();
				if ( tracker != null && tracker.hasFix() )
				{
					GeoPoint position = tracker.getPosition();
					DateTime date     = tracker.getGpsDate();
					// Recompute once the position has moved far enough, and each minute: the sun and
					// the moon move with the time too
					if (this.lastPosition == null || !this.lastPosition.distanceTo(position).lessThan(100000L)
							|| System.currentTimeMillis() - this.lastTime >= 60000L)
					{
						FieldElement time = date.toModifiedJulianDate();
						EclipticPosition sunEcliptic = SunMoonCalc.sunPosition(time);
						this.sun = sunEcliptic.toEquatorial().toHorizontal(position, time);
						EclipticPosition moonEcliptic = SunMoonCalc.moonPosition(time);
						this.moon = moonEcliptic.toEquatorial().toHorizontal(position, time);
						FieldElement distance = sunEcliptic.getLongitude().subtract(moonEcliptic.getLongitude());
						// (1 + cos(PI - difference)) / 2
						this.moonPhase = FieldElement.cos(FieldElement.PI.subtract(distance)).add(FieldElement.ONE).divide(new FieldElement(2L));
						this.lastPosition = position;
						this.lastTime = System.currentTimeMillis();
					}
				}
			}
			catch (InterruptedException interruptedexception)
			{
				// Interrupting the thread ends the loop for good.
				return;
			}
		}
	}
}
