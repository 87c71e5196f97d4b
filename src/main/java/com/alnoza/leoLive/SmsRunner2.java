package com.alnoza.leoLive;

import java.util.Random;
import java.util.Timer;

public final class SmsRunner2
{
	private String    target;
	private int       intervalMinutes;
	private int       format;
	private Timer     timer;
	private Settings  logger;
  
	public SmsRunner2(String target, int intervalMinutes, int format)
	{
		this.target          = target;
		this.intervalMinutes = intervalMinutes;
		this.format          = format;
		this.logger          = GpsTrackLive.getSettings();
    
		// Random start delay of 5 to 20 seconds
		int milliseconds = (Math.abs((new Random(System.currentTimeMillis())).nextInt()) & 0xf) + 5;
		this.timer = new Timer();
		// Interval is given in minutes and converted to milliseconds; both values are int, so very
		// large intervals would overflow.
		this.timer.schedule(new SmsRunner(this),milliseconds * 1000,this.intervalMinutes * 1000 * 60);
		GpsTrackLive.log((byte)4,new StringBuffer().append("Started SMSrunner: -> ").append(target).append(", ").append(intervalMinutes).append(" min, format:").append(format).toString());
	}
  
	public final void stop()
	{
		GpsTrackLive.log((byte)4,new StringBuffer().append("Stopping SMSrunner: -> ").append(this.target).append(", ").append(this.intervalMinutes).append(" min, format:").append(this.format).toString());
		this.timer.cancel();
	}

	/**
	 * Static accessors let the SmsRunner task read this runner's state.
	 */
	static Settings getSettings(SmsRunner2 runner)
	{
		return runner.logger;
	}

	static int getFormat(SmsRunner2 runner)
	{
		return runner.format;
	}

	static String getTarget(SmsRunner2 runner)
	{
		return runner.target;
	}

	static Timer getTimer(SmsRunner2 runner)
	{
		return runner.timer;
	}
}
