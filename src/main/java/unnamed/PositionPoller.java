package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsTrackLive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * Sends the live packets of a track by Settings.sendMode: 0 one UDP datagram per packet, 1 one
 * TCP connection per packet, 2 one HTTP POST per packet to the website's client.php, 3 one TCP
 * connection per packet to the LiveProxy on this phone (127.0.0.1, same port). startSession opens a
 * session and sends the login packet; stop sends the end of track packet.
 */
public final class PositionPoller implements Runnable {
    /**
     * Set by SendTask when the server accepts the login. Cleared by startSession and stop.
     */
    public boolean loggedIn = false;
    /** Login resends since startSession; TrackSender picks the time of the next resend by it. */
    public int loginResends = 0;
    /** The last packet went out. */
    public boolean connected = false;
    /** The last packet could not be sent. */
    public boolean failed = false;

    /**
     * Opened on the first mode 0 send and reused until close.
     */
    private DatagramConnection datagram = null;
    /**
     * Set by stop for run to send. It is null when live tracking is off.
     */
    private byte[] endPacket = null;

    /** Starts a new session for a new track and logs it in when live tracking is on. */
    public void startSession() {
        Settings settings = GpsTrackLive.getSettings();
        // Drops the previous session's datagram connection before the new session starts.
        close();
        PacketBuilder.initSession();
        loggedIn = false;
        loginResends = 0;
        connected = false;
        failed = false;
        GpsTrackLive.log((byte) 4, "PositionPoller: new session " + PacketBuilder.sessionId);
        if (settings.trackingEnabled) {
            // loggedIn stays false until SendTask sees the login accepted.
            new LoginSender(loginPacket(settings));
        }
    }

    public void resendLogin() {
        loginResends++;
        new LoginSender(loginPacket(GpsTrackLive.getSettings()));
    }

    /** A text packet: the session header, then "@@op=login&user=..&pass=..#". */
    private static byte[] loginPacket(Settings settings) {
        return PacketEncoder.encodeText("@@op=login&user=" + InputValidator.urlEncode(settings.getUserName())
                + "&pass=" + InputValidator.urlEncode(settings.getUserPassword()));
    }

    /**
     * Ends the open session, if any: the end of track packet goes out on its own thread (when
     * live tracking is on) and the unfinished-track flag is cleared.
     */
    public void stop() {
        Settings settings = GpsTrackLive.getSettings();
        loggedIn = false;
        // Session id 0 means no session is open, so there is nothing to end.
        if (PacketBuilder.sessionId == 0) {
            close();
            return;
        }
        // Encoded before the session id is cleared below.
        endPacket = settings.trackingEnabled ? PacketEncoder.encodeText("@@op=end") : null;
        GpsTrackLive.log((byte) 4, "PositionPoller: end of session " + PacketBuilder.sessionId);
        // Cleared at once, so a second stop returns early.
        PacketBuilder.setSessionId(0);
        settings.trackOpen = false;
        settings.saveRunningConf();
        // The end packet goes out on its own thread, so stop does not wait on the network.
        new Thread(this).start();
    }

    /**
     * run closes the datagram connection only after the end packet has used it.
     */
    public void run() {
        if (endPacket != null) {
            send(endPacket);
            endPacket = null;
        }
        close();
        connected = false;
        failed = false;
    }

    /** Sends one packet; returns false and marks the net failed when it could not go out. */
    public synchronized boolean send(byte[] packet) {
        Settings settings = GpsTrackLive.getSettings();
        // With the net off nothing is attempted, and the send counts as a failure.
        if (!settings.netActive) {
            GpsTrackLive.log((byte) 4, "PositionPoller.send: Net is not active");
            failed = true;
            return false;
        }
        try {
            switch (settings.sendMode) {
            case 1:
                sendStream(TcpRequest.hostPort(settings.getServerAddress()), settings.flushTcp, packet);
                break;
            case 2:
                sendHttp(settings, packet);
                break;
            case 3:
                sendStream("127.0.0.1:" + settings.getServerPort(), settings.flushTcp, packet);
                break;
            default:
                // Opened only when missing; close resets it, so the next send after a failure
                // reopens it.
                if (datagram == null) {
                    datagram = (DatagramConnection) Connector.open("datagram://"
                            + TcpRequest.hostPort(settings.getServerAddress()));
                }
                datagram.send(datagram.newDatagram(packet, packet.length));
            }
            connected = true;
            failed = false;
            return true;
        } catch (Exception e) {
            GpsTrackLive.log((byte) 4, "PositionPoller.send: Exception: " + e.getMessage());
            // Drops a datagram connection that may be broken.
            close();
            connected = false;
            failed = true;
            return false;
        }
    }

    private static void sendStream(String hostPort, boolean flush, byte[] packet) throws IOException {
        // A new connection for each packet, closed in finally even when the write throws.
        StreamConnection conn = (StreamConnection) Connector.open("socket://" + hostPort);
        OutputStream out = null;
        try {
            out = conn.openOutputStream();
            out.write(packet);
            if (flush) {
                out.flush();
            }
        } finally {
            if (out != null) {
                out.close();
            }
            conn.close();
        }
    }

    /** POSTs the packet as the body of client.php?op=live; the reply must be "0:...". */
    private static void sendHttp(Settings settings, byte[] packet) throws IOException {
        // Port 81 when the alternate port is chosen, else the default HTTP port.
        String sport = settings.usesAlternatePort() ? ":81" : "";
        HttpConnection conn = (HttpConnection) Connector.open("http://" + settings.getWebsite()
                + sport + "/client.php?op=live");
        OutputStream out = null;
        InputStream in = null;
        try {
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // some gateways answer 411 Length Required unless the length is given
            if (settings.fix411Error) {
                // Content-Length is set only when fix411Error is on.
                conn.setRequestProperty("Content-Length", Integer.toString(packet.length));
            }
            out = conn.openOutputStream();
            out.write(packet);
            // The body is closed before the response code is read.
            out.close();
            // Nulled so finally does not close it a second time.
            out = null;
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            in = conn.openInputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int ch;
            while ((ch = in.read()) != -1) {
                b.write(ch);
            }
            String reply = new String(b.toByteArray());
            // A reply whose code before ":" is not 0 counts as a failed send.
            if (SplitPair.split(reply, ":").toInt() != 0) {
                throw new IOException("server replied " + reply);
            }
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            conn.close();
        }
    }

    /**
     * Synchronized like send, so another thread cannot close the datagram in the middle of a send.
     */
    private synchronized void close() {
        if (datagram != null) {
            try {
                datagram.close();
            } catch (IOException e) {
            }
            datagram = null;
        }
    }
}
