/*
 * Timer task that sends one SMS per run to the schedule's target. When hex is enabled and the
 * schedule's format is 1, the text is a hex dump of the track sender's last packet; otherwise it
 * is the tracker's status text. Failed sends are counted across runs, and too many failures cancel
 * the schedule's timer.
 */
package com.alnoza.leoLive;

import java.util.TimerTask;

import unnamed.PacketBuilder;

public final class SmsRunner extends TimerTask {
    private SmsSchedule owner;
    private int failCount;

    public SmsRunner(SmsSchedule schedule) {
        this.owner = schedule;
        this.failCount = 0;
    }

    public final void run() {
        GpsTrackLive.log((byte)5, "Entering StartSMSrunner:run()");
        String smsText = null;
        if(SmsSchedule.getSettings(this.owner).hexEnabled && SmsSchedule.getFormat(this.owner) == 1) {
            if(GpsTrackLive.getTrackSender().lastPacket != null) {
                byte[] packet = GpsTrackLive.getTrackSender().lastPacket;
                // This is the track sender's packet itself, so the flag changes below alter it in
                // place.
                // mark the packet and cap its low three bits at 4
                packet[0] |= 8;
                // Example: a first byte of 0x06 becomes 0x0E after the OR. Its low bits, 6, exceed
                // 4, so the AND clears them to 0x08 and the OR sets 0x0C.
                if((packet[0] & 7) > 4) {
                    packet[0] &= 248;
                    packet[0] |= 4;
                }

                String hexString = PacketBuilder.toHex(packet);
                smsText = "#hex" + (SmsSchedule.getSettings(this.owner).hexEnabled?"1":"0") + hexString;
            }
        } else {
            smsText = GpsTrackLive.getGpsTracker().getStatusText();
        }

        // A null text, for example from the hex branch before any packet exists, skips the send
        // without counting a failure.
        if(smsText == null) {
            return;
        }

        boolean sent = GpsTrackLive.sendSms(SmsSchedule.getTarget(this.owner), smsText);
        if(!sent) {
            this.failCount++;
        }

        // failCount is never reset, so the 31st failure in total, not in a row, stops the timer.
        if(this.failCount > 30) {
            GpsTrackLive.log((byte)2, "SMSrunner: giving up, too many failed SMS");
            SmsSchedule.getTimer(this.owner).cancel();
        }

    }
}
