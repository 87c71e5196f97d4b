/*
 * Runs one HTTP GET at a time on its own thread and lets the caller poll for the outcome. request
 * resets the result fields and starts a worker. run fetches the body, splits it at ':' with
 * SplitPair, and fills responseCode and response before setting finished. The caller polls
 * isFinished, then reads getResponseCode and getResponse. responseCode is 1 when networking is off
 * in Settings, 99 after an IOException, the HTTP status for a non-200 reply, and otherwise the
 * code taken from the body.
 */
package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsTrackLive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The HttpGetTask class.
 * 
 * 
 */
public final class HttpGetTask implements Runnable {
    /**
     * Worker of the latest request; request joins it before starting another, so a new request
     * waits for the previous one.
     */
    private Thread thread = null;

    private Settings settings;

    private String url;

    /**
     * Becomes true only once responseCode and response hold their final values; a responseCode of
     * -1 means no outcome yet.
     */
    private boolean finished = false;

    private int responseCode = -1;

    private String response = "";

    /**
     * Initializes a new instance of the HttpGetTask class.
     * 
     * 
     */
    public HttpGetTask() {
        super();
        this.settings = GpsTrackLive.getSettings();
        this.thread = null;
    }

    /**
     * Open HTTP connection and start GET query
     * 
     * 
     * @param url
     */
    public final void request( final String url ) {
        // With networking off, the task completes at once with code 1, and no thread is started.
        if( !this.settings.netActive ) {
            GpsTrackLive.log( (byte) 4, "LiveHttpGet.open: Net is not active" );
            this.finished = true;
            this.responseCode = 1;
            this.response = "";
            return;
        }
        final HttpGetTask task = this;
            if ( !task.settings.netActive ) {
                
                GpsTrackLive.log( (byte) 4, "LiveNet.close: Net is not active" );
            }  else {
                final HttpGetTask current = this;
                // Blocks the calling thread until the previous worker ends; an interrupt is logged
                // and the new request starts anyway.
                if ( current.thread != null ) {
                    final Thread thread = current.thread;
                    current.thread = null;
                    try {
                        // Wait for the old thread to finish
                        thread.join();
                    } catch ( InterruptedException e ) {
                        GpsTrackLive.log( (byte) 2, "LiveHttpGet.close: Exception: " + e.getMessage() );
                    }
                }
            }

        // A task used again starts unfinished, without the reply of its last request.
        this.finished = false;
        this.responseCode = -1;
        this.response = "";
        this.url = url;
        this.thread = new Thread( this );
        this.thread.start();
    }

    /**
     * Determine if the request has finished, whether it succeeded or not
     * 
     * @return true once the request has completed
     */
    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * Returns the result code parsed from the reply
     * 
     * @return result code of the request
     */
    public final int getResponseCode() {
        return this.responseCode;
    }

    /**
     * Returns the reply text
     * 
     * @return reply text from the server
     */
    public final String getResponse() {
        return this.response;
    }

    /**
     * Run in a seperate thread to process the http request
     */
    public final void run() {
        GpsTrackLive.log( (byte) 4, "LiveHttpGet.run()  :enter" );
        // Settings may change between request and this run, so networking is checked again.
        if( !this.settings.netActive ) {
            GpsTrackLive.log( (byte) 3, "LiveHttpGet.run: Net is not active" );
            this.finished = true;
            this.responseCode = 1;
            this.response = "";
            return;
        }

        try {
            String url = this.url;
            final HttpGetTask task = this;
            if ( !task.settings.netActive ) {
                GpsTrackLive.log( (byte) 4, "LiveHttpGet.makeRequest : net is not active" );
                task.finished = true;
                task.responseCode = 1;
                task.response = "";
            } else {
                HttpConnection conn = null;
                InputStream I = null;
                try {
                    conn = (HttpConnection) Connector.open( url );
                    conn.setRequestMethod( HttpConnection.GET );
                    conn.setRequestProperty( "Content-Type", "//text plain" );
                    conn.setRequestProperty( "Connection", "close" );
                    // Only an HTTP 200 body is read; any other status goes straight to the else
                    // branch.
                    if(conn.getResponseCode()== HttpConnection.HTTP_OK ) {
                        I = conn.openInputStream();
                        final int len = (int) conn.getLength();
                        String s;
                        // A length of -1 means the server gave no content length, so the body is
                        // read one byte at a time until end of stream.
                        if ( len == -1 ) {
                            final ByteArrayOutputStream b = new ByteArrayOutputStream();
                            int ch;
                            while ( ( ch = I.read() ) != -1 ) {
                                b.write( ch );
                            }
                            // Bytes are decoded with the platform default encoding, here and in
                            // the fixed-length branch.
                            s = new String( b.toByteArray() );
                            b.close();
                        } else {
                            // read into a string
                            final byte[] data = new byte[len];
                            // read until we get everything
                            int off = 0;
                            // read may return fewer bytes than asked, so it loops. If the stream
                            // ends early, off stays below len and only the bytes read are decoded;
                            // for example, len 10 with 6 bytes read gives a 6-character string for
                            // ASCII text.
                            while ( off < len ) {
                                final int n = I.read( data, off, len - off );
                                if ( n == -1 ) {
                                    break;
                                }
                                off += n;
                            }
                            s = new String( data, 0, off );
                        }
                        // SplitPair splits the body at ':'. In both branches below, its toInt()
                        // becomes responseCode and its value becomes the response text.
                        final SplitPair sp = SplitPair.split( s, ":" );
                        if ( sp.toInt() == 0 ) {
                            this.responseCode = 0;
                            this.response = sp.value;
                        } else {
                            this.responseCode = sp.toInt();
                            this.response = sp.value;
                        }
                        // Set last, once the reply is there for the caller.
                        this.finished = true;
                    } else {
                        // Another HTTP status ends the request too, with that status as its code.
                        this.responseCode = conn.getResponseCode();
                        this.finished = true;
                    }
                } catch ( IOException e ) {
                    System.out.println( "Caught IOException: " + e.toString() );
                    this.responseCode = 99;
                    this.response = "";
                    this.finished = true;
                } finally {
                    if ( I != null ) {
                        try {
                            I.close();
                        } catch ( Exception e1 ) { }
                    }
                    if ( conn != null ) {
                        try {
                            conn.close();
                        } catch ( Exception e1 ) { }
                    }
                }
            }
        } catch ( Exception e ) {
            // Any other exception is only logged.
            GpsTrackLive.log( (byte) 2, "LiveHttpGet.run: Exception 1:" + e.getMessage() );

        }
    }
}
