// Stand-in for the GPS feed of a Windows Mobile phone, not part of the app: the phone's GPS
// shares its NMEA output on TCP port 20175 of 127.0.0.1. This server sends each client the NMEA
// file of NmeaReplay (system property standin.nmea) in real time. standin.DevicesInit starts it.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

public final class WinMobileGps implements Runnable {
    public static final int PORT = 20175;

    private static WinMobileGps running;

    private final ServerSocket server;
    private final Set<Socket> clients = new HashSet<>();

    private WinMobileGps(ServerSocket server) {
        this.server = server;
    }

    /** Starts the feed unless it runs; IOException when the port is taken. */
    public static synchronized void start() throws IOException {
        if (running == null) {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true); // the links closed by stop() may still wait on the port
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 5);
            running = new WinMobileGps(server);
            Thread accept = new Thread(running, "stand-in WinMobile GPS feed");
            accept.setDaemon(true);
            accept.start();
        }
    }

    /** Closes the port and every client's link, as when the phone's GPS is switched off. */
    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    public void run() {
        try {
            while (true) {
                Socket client = server.accept();
                synchronized (clients) {
                    clients.add(client);
                }
                Thread feed = new Thread(() -> feed(client), "stand-in WinMobile GPS client");
                feed.setDaemon(true);
                feed.start();
            }
        } catch (IOException e) {
            // the server socket was closed by stop()
        }
    }

    private void feed(Socket client) {
        try (OutputStream out = client.getOutputStream()) {
            NmeaStream.sendTo(out);
        } catch (IOException e) {
            // the client left, or stop() closed its link
        } finally {
            synchronized (clients) {
                clients.remove(client);
            }
            closeQuietly(client);
        }
    }

    private void close() {
        try {
            server.close();
        } catch (IOException e) {
            // closed already
        }
        synchronized (clients) {
            for (Socket client : clients) {
                closeQuietly(client);
            }
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
    }
}
