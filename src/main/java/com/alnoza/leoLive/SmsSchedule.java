/*
 * Runs an SmsRunner task on its own Timer for a target, an interval in minutes and a format
 * number, logging start and stop. The static getters hand the target, format, settings and timer
 * to any code that holds a schedule.
 */
package com.alnoza.leoLive;

import java.util.Random;
import java.util.Timer;

public final class SmsSchedule
{
	private String    target;
	private int       intervalMinutes;
	private int       format;
	private Timer     timer;
	private Settings  settings;
  
	public SmsSchedule(String target, int intervalMinutes, int format)
	{
		this.target          = target;
		this.intervalMinutes = intervalMinutes;
		this.format          = format;
		this.settings        = GpsTrackLive.getSettings();
    
		// Random start delay of 5 to 20 seconds
		int delaySeconds = (Math.abs((new Random(System.currentTimeMillis())).nextInt()) & 0xf) + 5;
		this.timer = new Timer();
		// The period is in milliseconds; Timer.schedule throws IllegalArgumentException if
		// intervalMinutes makes it zero or less.
		this.timer.schedule(new SmsRunner(this),delaySeconds * 1000,this.intervalMinutes * 1000 * 60);
		GpsTrackLive.log((byte)4,new StringBuffer().append("Started SMSrunner: -> ").append(target).append(", ").append(intervalMinutes).append(" min, format:").append(format).toString());
	}
  
	public final void stop()
	{
		GpsTrackLive.log((byte)4,new StringBuffer().append("Stopping SMSrunner: -> ").append(this.target).append(", ").append(this.intervalMinutes).append(" min, format:").append(this.format).toString());
		// Cancelling the Timer stops later runs but does not interrupt a run already in progress.
		this.timer.cancel();
	}

	static Settings getSettings(SmsSchedule runner)
	{
		return runner.settings;
	}

	static int getFormat(SmsSchedule runner)
	{
		return runner.format;
	}

	static String getTarget(SmsSchedule runner)
	{
		return runner.target;
	}

	static Timer getTimer(SmsSchedule runner)
	{
		return runner.timer;
	}
}
