/*
 * On each timer run, checks whether the GPS tracker has read any sentence yet or has failed to
 * connect. Either outcome cancels the owner's timer; otherwise the check repeats on the next run.
 */
package com.alnoza.leoLive;

import java.util.TimerTask;

public final class StartProgressTimerTask extends TimerTask {
   
    private TrackStartForm owner;

    public StartProgressTimerTask(TrackStartForm o) {
        owner = o;
    }
    
    public void run() {
    	GpsTrackLive.log((byte) 5, "Entering StartProgressTimerTask:run()");
        if (GpsTrackLive.gpsTracker.getSentenceCount() > 0) {
        	GpsTrackLive.log((byte) 5, "StartProgressTimerTask: GOT NMEA");
        		TrackStartForm.getTimer(owner).cancel();
        	try {
            GpsTrackLive.getTrackSender().start();
        	} catch (Exception ex) {
        		GpsTrackLive.log((byte) 2, "Expeption in StartProgressTimerTask");
        		GpsTrackLive.showError(ex, GpsTrackLive.getTrackScreen());
        	} 
        	
        	// The track screen is shown even when starting the sender failed, after the error has
        	// been reported.
        	GpsTrackLive.setScreen(GpsTrackLive.getTrackScreen());
        } else if (GpsTrackLive.gpsTracker.connectFailed) {
        	TrackStartForm.getTimer(owner).cancel();
        	GpsTrackLive.gpsTracker.shutdown();
        	GpsTrackLive.positionPoller.stop();
        	GpsTrackLive.showAlert("Error Connecting to GPS", 3, TrackStartForm.getPrevious(owner));
        }
    }
}
