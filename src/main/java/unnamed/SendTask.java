package unnamed;

import com.alnoza.leoLive.GpsTrackLive;

import java.util.TimerTask;

/**
 * Polls the reply to a live login packet once a second. Code 0 marks the live session logged in;
 * any other reply, or none within loginMaxCount polls, ends the poll and leaves the next resend
 * to TrackSender's schedule.
 */
public final class SendTask extends TimerTask {
    private LoginSender owner;

    public SendTask( final LoginSender owner ) {
        this.owner = owner;
    }

    public final void run() {
        // One poll per second, counted from the first run.
        final int count = LoginSender.getCount( this.owner ) + 1;
        LoginSender.setCount( this.owner, count );
        final TcpRequest sender = LoginSender.getSender( this.owner );
        if ( sender.isFinished() ) {
            // Cancelled on the first finished reply so the result is handled once.
            LoginSender.getTimer( this.owner ).cancel();
            if ( sender.getResponseCode() == 0 ) {
                // Only an accepted reply sets the live session as logged in.
                GpsTrackLive.positionPoller.loggedIn = true;
                GpsTrackLive.log( (byte) 4, "NetSendLogin: login accepted: " + sender.getResponse() );
            } else {
                GpsTrackLive.log( (byte) 3, "NetSendLogin: login refused: " + sender.getResponseCode() + ":" + sender.getResponse() );
            }
        } else if ( count > LoginSender.getMaxCount( this.owner ) ) {
            // After maxCount polls the task gives up without a log-in, and loggedIn stays false.
            LoginSender.getTimer( this.owner ).cancel();
            GpsTrackLive.log( (byte) 4, "NetSendLogin: no reply from server" );
        }
    }
}
