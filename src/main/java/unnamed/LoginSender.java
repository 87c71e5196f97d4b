/*
 * Sends a login payload to the configured server on a background thread, then starts a timer
 * running SendTask with this object. The constructor starts the thread at once. run creates the
 * TcpRequest, sends the payload, resets count to 0 and schedules SendTask after 100 ms and then
 * every 1000 ms. count, maxCount (read from loginMaxCount), sender and timer reach SendTask
 * through the package-level static accessors.
 */
package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsTrackLive;

import java.util.Timer;

/**
 * The LoginSender class.
 * 
 * 
 */
public final class LoginSender implements Runnable {
    private Timer timer;
    private int count;
    private int maxCount;
    private Settings settings;
    private TcpRequest sender;
    private Thread worker = null;
    
    private byte[] payload;

    /**
     * Initializes a new instance of the LoginSender class.
     * 
     * 
     */
    public LoginSender  (final byte[] payLoad){
        this.payload= payLoad;
        this.settings = GpsTrackLive.getSettings();
        this.maxCount = this.settings.loginMaxCount;
        GpsTrackLive.log((byte) 4,"NetSendLogin: Send Login packet to Server");
        this.worker = new Thread( this );
        this.worker.start();  
    }

   
    public final void run() {
       this.sender = new TcpRequest();
       sender.send(this.settings.getServerUrl(),payload);
            
        this.count = 0;
        // The timer and count are set only after send returns, so SendTask is created with both
        // already in place.
        this.timer = new Timer();
        this.timer.schedule( new SendTask( this ), 100, 1000);
    }

    /**
     * Static accessors give SendTask access to this sender's state.
     */
    static int getCount( final LoginSender sender ) {
        return sender.count;
    }

    static void setCount( final LoginSender sender, final int count ) {
        sender.count = count;
    }

    static int getMaxCount( final LoginSender sender ) {
        return sender.maxCount;
    }

    static TcpRequest getSender( final LoginSender sender ) {
        return sender.sender;
    }

    static Timer getTimer( final LoginSender sender ) {
        return sender.timer;
    }
}
