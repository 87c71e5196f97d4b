package com.alnoza.leoLive;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/**
 * Timer task that repaints or refreshes only the first visible screen, checked in a fixed order:
 * options, info, track form, status, lock.
 */
public final class ScreenRefreshTask extends TimerTask {

    /**
     * The argument is ignored; screens are reached through GpsTrackLive's static getters.
     */
    public ScreenRefreshTask(GpsTrackLive live) {
    }

    public final void run() {
        if(GpsTrackLive.getOptions().isShown()) {
            GpsTrackLive.getOptions().refresh();
        } else if(GpsTrackLive.getInfoScreen().isShown()) {
            GpsTrackLive.getInfoScreen().repaint();
        } else if(GpsTrackLive.getTrackForm().isShown()) {
            GpsTrackLive.getTrackForm().refresh();
        } else if(GpsTrackLive.getStatusScreen().isShown()) {
            GpsTrackLive.getStatusScreen().refresh();
        } else if(GpsTrackLive.getLockScreen().isShown()) {
            GpsTrackLive.getLockScreen().animate();
        }

    }
}
