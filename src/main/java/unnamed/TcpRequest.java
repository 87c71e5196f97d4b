package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsTrackLive;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * A request over a socket: the request bytes (an "@@op=...#" text, or a login packet) go to
 * host:port, and the "code:text" reply is read until the server closes the connection. It is
 * polled like HttpGetTask: isFinished() turns true once the request has finished.
 */
public final class TcpRequest implements Runnable {
    /**
     * Null until the first send; each later send joins it before starting the next one.
     */
    private Thread thread = null;

    private Settings settings;

    private String address;

    private byte[] data;

    private boolean finished = false;

    /**
     * Stays -1 until a reply is parsed or the request fails; 1 means the network was inactive, 99
     * a failure to connect, send or read.
     */
    private int responseCode = -1;

    private String response = "";

    public TcpRequest() {
        super();
        this.settings = GpsTrackLive.getSettings();
    }

    /**
     * An address without a port gets the live server port, e.g. "203.0.113.10" becomes
     * "203.0.113.10:997".
     */
    static String hostPort( final String address ) {
        if ( address.indexOf( ':' ) >= 0 ) {
            return address;
        }
        return address + ":" + GpsTrackLive.getSettings().getServerPort();
    }

    public final void send( final String address, final String text ) {
        // getBytes() encodes the text in the platform's default encoding.
        send( address, text.getBytes() );
    }

    /**
     * Opens the socket and sends the data on a new thread; with the network inactive it fails at
     * once with response code 1, as HttpGetTask does.
     */
    public final void send( final String address, final byte[] data ) {
        if( !this.settings.netActive ) {
            GpsTrackLive.log( (byte) 4, "HttpSender.send: Net is not active" );
            // No thread is started on this path, so the result is already set when send returns.
            this.finished = true;
            this.responseCode = 1;
            this.response = "";
            return;
        }
        // Joins the previous request thread first, so at most one request runs per sender.
        if ( this.thread != null ) {
            final Thread previous = this.thread;
            this.thread = null;
            try {
                previous.join();
            } catch ( InterruptedException e ) {
                GpsTrackLive.log( (byte) 2, "HttpSender.send: Exception: " + e.getMessage() );
            }
        }
        this.address = address;
        this.data = data;
        this.thread = new Thread( this );
        this.thread.start();
    }

    /** True once the request has finished, whether it succeeded or not. */
    public final boolean isFinished() {
        return this.finished;
    }

    public final int getResponseCode() {
        return this.responseCode;
    }

    public final String getResponse() {
        return this.response;
    }

    public final void run() {
        StreamConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            conn = (StreamConnection) Connector.open( "socket://" + hostPort( this.address ) );
            out = conn.openOutputStream();
            out.write( this.data );
            out.flush();
            in = conn.openInputStream();
            final ByteArrayOutputStream b = new ByteArrayOutputStream();
            int ch;
            // The reply has no length, so only the server closing the connection ends it; a server
            // that keeps the connection open holds this thread in read().
            while ( ( ch = in.read() ) != -1 ) {
                b.write( ch );
            }
            // "0:203.0.113.10" gives code 0 and text "203.0.113.10"; an empty reply gives -1.
            final SplitPair sp = SplitPair.split( new String( b.toByteArray() ), ":" );
            this.responseCode = sp.toInt();
            this.response = sp.value;
        } catch ( Exception e ) {
            GpsTrackLive.log( (byte) 3, "HttpSender.run: Exception: " + e.getMessage() );
            // Code 99 marks a failure to connect, send or read.
            this.responseCode = 99;
            this.response = "";
        } finally {
            try {
                if ( in != null ) in.close();
                if ( out != null ) out.close();
                if ( conn != null ) conn.close();
            } catch ( Exception e1 ) { }
        }
        // Set last, so a poller that sees the request finished also sees its result.
        this.finished = true;
    }
}
