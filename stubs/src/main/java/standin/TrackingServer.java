// Stand-in for the tracking server, not part of the app. It answers what the client sends, from
// the request and from what it keeps in its data directory (default target/server):
// - one port (default 18997, the JAD's GpsTrackLive-Server) takes the live packets over UDP and
//   TCP and the socket requests "@@op=login&user=U&pass=P#" (answered "0:<userId>" from
//   users.txt) and "@@op=ip#" (answered "0:<the address it serves on>");
// - the HTTP port (default 18080, the JAD's GpsTrackLive-Website) serves client.php: op=login
//   (GET), op=live (POST of a live packet), op=problem (GET, a problem report) and the multipart
//   POSTs op=submit (a gzip'd format 9 track, or the live points of a session),
//   op=uploadLogFile (a gzip'd log) and op=email (a track file to mail to an address).
// Kept in the data directory: users.txt ("name password id" a line, written with the user
// "demo demo 1001" when missing), points.csv (one decoded live point a line, with session and
// sequence), events.txt (logins, ip requests, ends of sessions, problem reports, errors),
// problems.txt (the problem reports), tracks/ (each submitted track, decoded to CSV), logs/
// (each uploaded log, inflated) and mail/ (each mail: address, user, track name, then the track file).
// Start: java -cp target/GpsTrackLive-stubs.jar standin.TrackingServer [dataDir] [socketPort] [httpPort]
// or in-process with TrackingServer.start(dir, socketPort, httpPort) (port 0 picks a free one).
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Live traffic arrives on two daemon threads, one accepting TCP connections and one reading UDP
 * datagrams, and both feed packet(), which sends text packets to text() and decodes 14-byte point
 * records into points.csv and the in-memory list; the HTTP handler merges the URL query and the
 * non-file multipart fields into one map and dispatches on op. The session maps, the lists and the
 * file appends are guarded by this object's monitor. UDP binds to the port the TCP socket actually
 * got, so port 0 yields one shared port. stop() clears running before closing the sockets, so the
 * resulting accept and receive failures are not logged as events.
 */
public final class TrackingServer {
    public static final int SOCKET_PORT = 18997;
    public static final int HTTP_PORT = 18080;
    /** Coordinates travel as degrees times this, in 24 bits. */
    private static final double SCALE = 46603.0;
    private static final String POINTS_HEADER =
            "session,sequence,user,time,latitude,longitude,altitude_m,speed_kmh,course_deg,via";

    private final File dir;
    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final HttpServer http;
    private final ExecutorService httpThreads = Executors.newCachedThreadPool(r -> daemon(r, "http"));
    private volatile boolean running = true;

    private final Map<Integer, String> sessionUsers = new HashMap<>();
    private final Map<Integer, Integer> sessionPoints = new HashMap<>();
    private final List<String> points = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final List<String> logs = new ArrayList<>();

    private static final class Part {
        final String filename;
        final byte[] data;

        Part(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    private TrackingServer(File dir, int socketPort, int httpPort) throws IOException {
        this.dir = dir;
        new File(dir, "tracks").mkdirs();
        new File(dir, "logs").mkdirs();
        new File(dir, "mail").mkdirs();
        File users = new File(dir, "users.txt");
        if (!users.exists()) {
            Files.write(users.toPath(), "# name password id\ndemo demo 1001\n".getBytes(StandardCharsets.UTF_8));
        }
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket(socketPort, 50, lo);
        udp = new DatagramSocket(new InetSocketAddress(lo, tcp.getLocalPort()));
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext("/", this::serveHttp);
        http.setExecutor(httpThreads);
        http.start();
        daemon(this::acceptTcp, "tcp").start();
        daemon(this::receiveUdp, "udp").start();
    }

    public static TrackingServer start(File dir, int socketPort, int httpPort) throws IOException {
        return new TrackingServer(dir, socketPort, httpPort);
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "target/server");
        TrackingServer s = start(dir, args.length > 1 ? Integer.parseInt(args[1]) : SOCKET_PORT,
                args.length > 2 ? Integer.parseInt(args[2]) : HTTP_PORT);
        System.out.println("Tracking server stand-in: live packets on 127.0.0.1:" + s.socketPort()
                + " (UDP and TCP), client.php on http://127.0.0.1:" + s.httpPort() + "/, data in " + dir);
        Thread.currentThread().join();
    }

    public void stop() {
        running = false;
        try {
            tcp.close();
        } catch (IOException e) {
        }
        udp.close();
        http.stop(0);
        httpThreads.shutdownNow();
    }

    public int socketPort() {
        return tcp.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public File dataDir() {
        return dir;
    }

    /** The decoded live points, as the lines of points.csv. */
    public synchronized List<String> points() {
        return new ArrayList<>(points);
    }

    /** Logins, ip requests, ends of sessions, problem reports, each with its answer. */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    /** The inflated texts of the uploaded logs. */
    public synchronized List<String> logs() {
        return new ArrayList<>(logs);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, "TrackingServer-" + name);
        t.setDaemon(true);
        return t;
    }

    // ---- the live port ----

    private void acceptTcp() {
        while (running) {
            try {
                Socket c = tcp.accept();
                daemon(() -> serveSocket(c), "tcp-conn").start();
            } catch (IOException e) {
                if (running) {
                    event("tcp accept failed: " + e);
                }
            }
        }
    }

    /**
     * First byte '@': a socket request up to '#', always answered. Bit 7 clear: a text packet, 7
     * header bytes then text up to '#', answered only when it is a login. Bit 7 set: a points
     * packet up to the end of the stream, not answered.
     */
    private void serveSocket(Socket socket) {
        try (Socket c = socket) {
            c.setSoTimeout(15000);
            InputStream in = c.getInputStream();
            int first = in.read();
            if (first < 0) {
                return;
            }
            String reply;
            if (first == '@') {
                String text = "@" + new String(readTo(in, '#', 4096), StandardCharsets.ISO_8859_1);
                reply = text(text, null, 0, "tcp", c.getLocalAddress().getHostAddress());
            } else {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(first);
                if ((first & 0x80) == 0) {
                    for (int i = 0; i < 6; i++) {
                        b.write(in.read());
                    }
                    b.write(readTo(in, '#', 4096));
                } else {
                    b.write(readTo(in, -1, 1 << 16));
                }
                reply = packet(b.toByteArray(), "tcp");
            }
            if (reply != null) {
                OutputStream out = c.getOutputStream();
                out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        } catch (IOException e) {
            event("tcp: " + e);
        }
    }

    private void receiveUdp() {
        byte[] buf = new byte[65536];
        while (running) {
            try {
                DatagramPacket d = new DatagramPacket(buf, buf.length);
                udp.receive(d);
                packet(Arrays.copyOf(d.getData(), d.getLength()), "udp");
            } catch (IOException e) {
                if (running) {
                    event("udp: " + e);
                }
            }
        }
    }

    /** Reads up to and including end (or to the end of the stream); end itself is not kept. */
    private static byte[] readTo(InputStream in, int end, int max) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1 && ch != end && b.size() < max) {
            b.write(ch);
        }
        return b.toByteArray();
    }

    /**
     * Decodes a live packet: header byte, session (int), sequence (short), then either text (header
     * bit 7 clear) or points of 14 bytes. Returns the answer to a text request, else null.
     */
    private String packet(byte[] p, String via) throws IOException {
        if (p.length < 7) {
            throw new IOException("packet of " + p.length + " bytes is too short");
        }
        int session = int32(p, 1);
        int seq = u16(p, 5);
        if ((p[0] & 0x80) == 0) {
            String text = new String(p, 7, p.length - 7, StandardCharsets.ISO_8859_1);
            return text(text, session, seq, via, null);
        }
        if ((p.length - 7) % 14 != 0 || p.length == 7) {
            throw new IOException("points packet of " + p.length + " bytes (7 + 14 per point)");
        }
        synchronized (this) {
            File f = new File(dir, "points.csv");
            StringBuilder lines = new StringBuilder(f.exists() ? "" : POINTS_HEADER + "\n");
            String user = sessionUsers.getOrDefault(session, "-");
            for (int off = 7; off < p.length; off += 14) {
                String line = session + "," + seq + "," + user + "," + time(int32(p, off))
                        + "," + degrees(int24(p, off + 4)) + "," + degrees(int24(p, off + 7))
                        + "," + (short) u16(p, off + 10) + "," + (p[off + 12] & 0xff)
                        + "," + (p[off + 13] & 0xff) * 2 + "," + via;
                points.add(line);
                lines.append(line).append('\n');
            }
            sessionPoints.merge(session, (p.length - 7) / 14, Integer::sum);
            append(f, lines.toString());
        }
        return null;
    }

    /**
     * One "@@op=...#" text, from a socket request (session null) or a text packet. Login and ip
     * are answered; the end of a session is recorded and has no answer.
     */
    private String text(String text, Integer session, int seq, String via, String local) {
        Map<String, String> q = query(text.replace("@@", "").replace("#", ""));
        String op = q.getOrDefault("op", "");
        String answer;
        if (op.equals("login")) {
            answer = login(q.get("user"), q.get("pass"));
            if (session != null && answer.startsWith("0:")) {
                synchronized (this) {
                    sessionUsers.put(session, q.get("user"));
                }
            }
        } else if (op.equals("ip") && local != null) {
            answer = "0:" + local;
        } else if (op.equals("end") && session != null) {
            synchronized (this) {
                event(via + " session " + session + " seq " + seq + " (" + sessionUsers.getOrDefault(session, "-")
                        + ") ended after " + sessionPoints.getOrDefault(session, 0) + " points");
            }
            return null;
        } else {
            answer = "1:Unknown request " + op;
        }
        event(via + (session == null ? "" : " session " + session + " seq " + seq) + " "
                + text.replaceAll("pass=[^&#]*", "pass=***") + " -> " + answer);
        return answer;
    }

    /** "0:<id>" for a user of users.txt with this password, else a non-zero code and why. */
    private String login(String user, String pass) {
        try {
            for (String line : Files.readAllLines(new File(dir, "users.txt").toPath())) {
                String[] f = line.trim().split("\\s+");
                if (f.length >= 3 && !f[0].startsWith("#") && f[0].equals(user)) {
                    return f[1].equals(pass) ? "0:" + f[2] : "2:Wrong password for " + user;
                }
            }
        } catch (IOException e) {
            return "3:No user list: " + e.getMessage();
        }
        return "1:Unknown user " + user;
    }

    // ---- client.php ----

    private void serveHttp(HttpExchange x) throws IOException {
        int status = 200;
        String answer;
        try {
            byte[] body = readTo(x.getRequestBody(), -1, 1 << 24);
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            String type = x.getRequestHeaders().getFirst("Content-Type");
            Map<String, Part> parts = new HashMap<>();
            if (type != null && type.startsWith("multipart/form-data")) {
                parts = multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
                for (Map.Entry<String, Part> e : parts.entrySet()) {
                    if (e.getValue().filename == null) {
                        q.put(e.getKey(), new String(e.getValue().data, StandardCharsets.ISO_8859_1));
                    }
                }
            }
            String op = q.getOrDefault("op", "");
            if (!x.getRequestURI().getPath().endsWith("/client.php")) {
                status = 404;
                answer = "No such page: " + x.getRequestURI().getPath();
            } else if (op.equals("login")) {
                answer = login(q.get("user"), q.get("pass"));
                event("http login user=" + q.get("user") + " -> " + answer);
            } else if (op.equals("live")) {
                String reply;
                try {
                    reply = packet(body, "http");
                } catch (IOException e) {
                    reply = "1:" + e.getMessage();
                    event("http live: " + e.getMessage());
                }
                answer = reply == null ? "0:OK" : reply;
            } else if (op.equals("problem")) {
                answer = problem(q);
            } else if (op.equals("submit")) {
                String login = login(q.get("username"), q.get("password"));
                if (login.startsWith("0:")) {
                    answer = submit(q, parts.get("file"));
                } else {
                    status = 403;
                    answer = "Track refused: " + login.substring(2);
                }
            } else if (op.equals("uploadLogFile")) {
                answer = uploadLog(q, parts.get("logfile"));
            } else if (op.equals("email")) {
                answer = email(q, parts.get("file"));
            } else {
                status = 400;
                answer = "Unknown op '" + op + "'";
            }
        } catch (Exception e) {
            status = 400;
            answer = "Bad request: " + e;
            event("http " + x.getRequestURI() + ": " + e);
        }
        byte[] b = answer.getBytes(StandardCharsets.ISO_8859_1);
        x.getResponseHeaders().set("Content-Type", "text/plain");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }

    /** Stores the track of a submit and answers with what it stored. */
    private String submit(Map<String, String> q, Part file) throws IOException {
        String format = q.getOrDefault("format", "");
        String session = q.getOrDefault("sessionID", "0");
        List<String> track = new ArrayList<>();
        if (format.equals("FORMAT_BINARY_COMPRESSED")) {
            if (file == null) {
                throw new IOException("no file part");
            }
            byte[] data = "1".equals(q.get("compressed")) ? gunzip(file.data) : file.data;
            decodeFormat9(data, track);
        } else if (format.equals("ALREADY_UPLOADED_DATA")) {
            String prefix = session + ",";
            for (String p : points()) {
                if (p.startsWith(prefix)) {
                    String[] f = p.split(",");
                    track.add(f[3] + "," + f[4] + "," + f[5] + "," + f[6]);
                }
            }
        } else {
            throw new IOException("format '" + format + "' is not taken");
        }
        if (track.isEmpty()) {
            return "No track stored: the " + format + " upload holds no points";
        }
        String base = "tracks/" + (q.get("username") + "_" + q.get("trackID") + "_" + session).replaceAll("[^\\w.-]", "_");
        String name = base + ".csv";
        synchronized (this) {
            for (int n = 2; new File(dir, name).exists(); n++) {
                name = base + "-" + n + ".csv";
            }
            StringBuilder text = new StringBuilder();
            for (String key : new String[] { "format", "trackID", "sessionID", "firstTM", "programName",
                    "programVersion", "platform", "gps", "gliderType", "gliderName", "liveUserID", "leonardoServer" }) {
                text.append("# ").append(key).append('=').append(q.get(key)).append('\n');
            }
            text.append("time,latitude,longitude,altitude_m\n");
            for (String p : track) {
                text.append(p).append('\n');
            }
            Files.write(new File(dir, name).toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        }
        String first = track.get(0), last = track.get(track.size() - 1);
        String answer = "Track stored: " + track.size() + " points, from " + first.substring(0, first.indexOf(','))
                + " to " + last.substring(0, last.indexOf(',')) + " (" + name + ")";
        event("http submit user=" + q.get("username") + " -> " + answer);
        return answer;
    }

    /**
     * Format 9: full records of 12 bytes (time, longitude, latitude, elevation) and, marked by bit
     * 7, 4-byte deltas to the point before (time 3 bits; elevation 6, longitude 9, latitude 10 bits,
     * each with a sign bit).
     */
    private static void decodeFormat9(byte[] d, List<String> track) throws IOException {
        int t = 0, lon = 0, lat = 0, ele = 0;
        for (int i = 0; i < d.length; ) {
            if ((d[i] & 0x80) == 0) {
                if (i + 12 > d.length) {
                    throw new IOException("format 9 record cut at byte " + i);
                }
                t = int32(d, i);
                lon = int24(d, i + 4);
                lat = int24(d, i + 7);
                ele = u16(d, i + 10);
                i += 12;
            } else {
                if (track.isEmpty() || i + 4 > d.length) {
                    throw new IOException("format 9 delta record without a point before, at byte " + i);
                }
                int b0 = d[i] & 0xff, b1 = d[i + 1] & 0xff, b2 = d[i + 2] & 0xff, b3 = d[i + 3] & 0xff;
                t += b0 >> 4 & 7;
                int de = (b0 & 7) << 3 | b1 >> 5, dlon = (b1 & 0xf) << 5 | b2 >> 3, dlat = (b2 & 3) << 8 | b3;
                ele += (b0 & 8) != 0 ? -de : de;
                lon += (b1 & 0x10) != 0 ? -dlon : dlon;
                lat += (b2 & 4) != 0 ? -dlat : dlat;
                i += 4;
            }
            track.add(time(t) + "," + degrees(lat) + "," + degrees(lon) + "," + ele);
        }
    }

    private String uploadLog(Map<String, String> q, Part file) throws IOException {
        if (file == null) {
            throw new IOException("no logfile part");
        }
        byte[] data = "1".equals(q.get("compressed")) ? gunzip(file.data) : file.data;
        String text = new String(data, StandardCharsets.ISO_8859_1);
        String name = "logs/" + time((int) (System.currentTimeMillis() / 1000)).replace(":", "") + "_"
                + String.valueOf(file.filename).replaceAll("[^\\w.-]", "_");
        Files.write(new File(dir, name).toPath(), data);
        String answer = "Log stored: " + data.length + " bytes, " + text.split("\n").length + " lines (" + name + ")";
        synchronized (this) {
            logs.add(text);
        }
        event("http uploadLogFile -> " + answer);
        return answer;
    }

    /** Keeps the mail of a track in mail/ as a text a user can read; "1:"/"2:" without address or track. */
    private String email(Map<String, String> q, Part file) throws IOException {
        String address = q.getOrDefault("email", "").trim();
        if (address.isEmpty()) {
            return "1:No email address";
        }
        if (file == null || file.data.length == 0) {
            return "2:No track attached for " + address;
        }
        String name;
        synchronized (this) {
            int n = 1;
            while (new File(dir, "mail/" + n + ".txt").exists()) {
                n++;
            }
            name = "mail/" + n + ".txt";
            String head = "To: " + address + "\nUser: " + q.get("liveUsername") + "\nTrack: " + q.get("trackName")
                    + " (id " + q.get("trackID") + ")\nAttachment: " + file.filename + "\n\n";
            ByteArrayOutputStream mail = new ByteArrayOutputStream();
            mail.write(head.getBytes(StandardCharsets.UTF_8));
            mail.write(file.data);
            Files.write(new File(dir, name).toPath(), mail.toByteArray());
        }
        String answer = "0:Track " + q.get("trackName") + " mailed to " + address + " (" + name + ")";
        event("http email user=" + q.get("liveUsername") + " -> " + answer);
        return answer;
    }

    /** A problem report is kept whoever sends it; the answer says whether the user is known. */
    private String problem(Map<String, String> q) throws IOException {
        String user = q.get("user");
        boolean known = login(user, q.get("pass")).startsWith("0:");
        File f = new File(dir, "problems.txt");
        String line = time((int) (System.currentTimeMillis() / 1000)) + " user=" + user + (known ? "" : " (not verified)")
                + " problem=" + q.get("problem") + " " + q.getOrDefault("pos", "pos=unknown");
        int n;
        synchronized (this) {
            append(f, line + "\n");
            n = Files.readAllLines(f.toPath()).size();
        }
        String answer = "0:Report " + n + " kept: problem " + q.get("problem") + " of " + user
                + (known ? "" : " (user not verified)") + (q.containsKey("pos") ? " at " + q.get("pos") : "");
        event("http problem " + line + " -> " + answer);
        return answer;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, Part> multipart(byte[] body, String boundary) {
        Map<String, Part> parts = new HashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("\\bname=\"([^\"]*)\""), filename = Pattern.compile("\\bfilename=\"([^\"]*)\"");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int head = indexOf(body, crlf2, start);
            if (head >= 0 && head < next) {
                int end = Math.max(head + 4, body[next - 1] == '\n' && body[next - 2] == '\r' ? next - 2 : next);
                String headers = new String(body, start, head - start, StandardCharsets.ISO_8859_1);
                Matcher n = name.matcher(headers), fn = filename.matcher(headers);
                if (n.find()) {
                    parts.put(n.group(1), new Part(fn.find() ? fn.group(1) : null, Arrays.copyOfRange(body, head + 4, end)));
                }
            }
            pos = next;
        }
        return parts;
    }

    // ---- helpers ----

    private static Map<String, String> query(String s) {
        Map<String, String> q = new HashMap<>();
        if (s != null) {
            for (String kv : s.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    try {
                        q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "ISO-8859-1"));
                    } catch (java.io.UnsupportedEncodingException e) {
                        throw new IllegalStateException(e); // every JVM has ISO-8859-1
                    }
                }
            }
        }
        return q;
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return readTo(in, -1, 1 << 26);
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static int int32(byte[] d, int i) {
        return (d[i] & 0xff) << 24 | (d[i + 1] & 0xff) << 16 | (d[i + 2] & 0xff) << 8 | d[i + 3] & 0xff;
    }

    private static int int24(byte[] d, int i) {
        return ((d[i] & 0xff) << 16 | (d[i + 1] & 0xff) << 8 | d[i + 2] & 0xff) << 8 >> 8;
    }

    private static int u16(byte[] d, int i) {
        return (d[i] & 0xff) << 8 | d[i + 1] & 0xff;
    }

    private static String degrees(int scaled) {
        return String.format(Locale.ROOT, "%.6f", scaled / SCALE);
    }

    private static String time(int unixSeconds) {
        return Instant.ofEpochSecond(unixSeconds).toString();
    }

    private synchronized void event(String text) {
        String line = time((int) (System.currentTimeMillis() / 1000)) + " " + text;
        events.add(line);
        try {
            append(new File(dir, "events.txt"), line + "\n");
        } catch (IOException e) {
            System.err.println(line);
        }
    }

    private static void append(File f, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f, true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
