/*
 * Drives the MIDlet's track list in MicroEmulator through the Phone helper. Each test opens the
 * list from the main menu, selects a track and presses commands, then checks the alert text and
 * what the action produced: files, record stores or data on the tracking server. tracks() writes
 * two tracks through TrackStore before every test: NAME with 35 points in one store, and PARTS
 * with 45 points split over its main store and one part store. restore() puts back the app's
 * shared settings and removes those stores, so tests do not depend on their order. The file system
 * root is a temporary folder, registered once for the class and reset to the default at the end.
 */
package com.alnoza.leoLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import standin.TrackingServer;
import unnamed.*;

/** The track list and what it leads to: delete, export to files, email, submit to the stand-in server. */
public class TracksTest {
	/**
	 * These names serve as record store names and as the list lines the tests select; the expected
	 * export file names have the space and colon replaced by underscores.
	 */
	static final String NAME = "2025-12-12 10:00", PARTS = "2025-12-12 11:00";
	static final int T0 = 1765533600; // 2025-12-12T10:00:00Z
	static File root;
	/**
	 * The app's shared Settings values that tests change; tracks() saves them and restore() writes
	 * them back.
	 */
	private String oldPath, oldUser, oldPass;

	/** A temporary folder holding the root "c/" becomes MicroEmulator's JSR-75 file system (null: the default). */
	static File roots(File dir) {
		HashMap<String, String> p = new HashMap<>();
		if (dir != null) {
			// Creates c/tracks so that the export test finds a "tracks/" folder under "c/".
			new File(dir, "c/tracks").mkdirs();
			p.put("fsRoot", dir.getPath());
		}
		// Registration replaces the file system for the whole emulator, so it affects every later
		// test until roots(null) runs.
		new FileSystem().registerImplementation(p);
		return dir;
	}

	static void delete(File f) {
		// Depth first: children are deleted before their folder, because File.delete fails on a
		// folder that is not empty. listFiles gives null for a plain file, which ends the
		// recursion.
		File[] l = f.listFiles();
		for (int i = 0; l != null && i < l.length; i++)
			delete(l[i]);
		f.delete();
	}

	/** Points first.. of a track (2 s apart, session 77001) into its part, through the MIDlet's TrackStore. */
	static void track(String name, int part, int first, int n) {
		// sessionId is static and global, so the previous value is kept and put back after the
		// points are written with session 77001.
		int session = PacketBuilder.sessionId;
		PacketBuilder.sessionId = 77001;
		TrackStore t = new TrackStore(name);
		// Part 0 writes to the main store and part 1 writes to "part_<name>.1", the store name
		// that restore() deletes.
		t.partCount = part;
		t.open();
		for (int i = first; i < first + n; i++)
			t.addPoint(T0 + 2 * i, new FieldElement(78300 + 2 * i, -4), new FieldElement(466900 + i, -4), (short) (1200 + i));
		t.close();
		PacketBuilder.sessionId = session;
	}

	/**
	 * Waits for the next Alert and returns its text, so call it right after the action that shows
	 * the alert.
	 */
	static String alert() throws Exception {
		return ((Alert) Phone.waitFor(Alert.class)).getString();
	}

	/**
	 * Every line that matches gets selected and the last one stays selected. If no line matches,
	 * the assert fails and reports the line that is currently selected.
	 */
	static void select(Choice list, String line) {
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(line))
				list.setSelectedIndex(i, true);
		assertEquals(line, list.getString(list.getSelectedIndex()));
	}

	static void show(Displayable d) throws Exception {
		GpsTrackLive.setScreen(d);
		// Polls for at most 50 × 100 ms = 5 s and does not fail on a timeout; a later waitFor
		// reports the problem instead.
		for (int i = 0; i < 50 && Phone.current() != d; i++)
			Thread.sleep(100);
	}

	static void on(Class screen, String command) throws Exception {
		// A press acts on the current screen, so the wait has to come first.
		Phone.waitFor(screen);
		Phone.press(command);
	}

	/** The track list from the main menu, with track selected. */
	static TrackListScreen list(String track) throws Exception {
		// Starting from the main screen lets every test reach the list the same way; entry 2 of
		// the main menu opens TrackListScreen.
		show(GpsTrackLive.getMainScreen());
		GpsTrackLive.getMainScreen().setSelectedIndex(2, true);
		Phone.press("Select");
		TrackListScreen list = (TrackListScreen) Phone.waitFor(TrackListScreen.class);
		select(list, track);
		return list;
	}

	@BeforeClass
	public static void phone() throws Exception {
		Phone.start();
		root = roots(Files.createTempDirectory("roots").toFile());
	}

	@AfterClass
	public static void defaultRoots() {
		roots(null);
		delete(root);
	}

	@Before
	public void tracks() throws Exception {
		Settings s = GpsTrackLive.getSettings();
		oldPath = s.storagePath;
		oldUser = s.getUserName();
		oldPass = s.getUserPassword();
		// With no stored path, the first export asks for a folder. The export test then expects
		// the chosen folder to be used for its later exports.
		s.storagePath = null;
		track(NAME, 0, 0, 35);
		// 35 points in the main store, 10 in "part_<name>.1", the header as TrackStore leaves it after a full store
		track(PARTS, 0, 0, 35);
		track(PARTS, 1, 35, 10);
		RecordStore rs = RecordStore.openRecordStore(PARTS, false);
		RecordHeader h = new RecordHeader();
		// Record 1 holds the header. It is rewritten with the totals (one part, 35 + 10 = 45
		// points), and only its first 34 bytes are written back.
		h.readHeader(rs.getRecord(1));
		h.partCount = 1;
		h.pointCount = 45;
		rs.setRecord(1, h.toBytes(), 0, 34);
		rs.closeRecordStore();
	}

	@After
	public void restore() throws Exception {
		Settings s = GpsTrackLive.getSettings();
		s.storagePath = oldPath;
		s.setUserName(oldUser);
		s.setUserPassword(oldPass);
		// Goes back to 2 after the test that sets 6, before save() keeps the settings.
		s.uploadInterval = 2;
		s.save();
		Compressor.progress = null;
		// Leaves the main screen current, so the next list() starts from the same place.
		show(GpsTrackLive.getMainScreen());
		for (String n : new String[] { NAME, PARTS, "part_" + PARTS + ".1" })
			if (Arrays.asList(RecordStore.listRecordStores()).contains(n))
				RecordStore.deleteRecordStore(n);
	}

	@Test
	public void listShowsATrackDeletesOneWithItsPartsThenAll() throws Exception {
		TrackListScreen list = list(PARTS);
		Phone.fire();
		// 45 points 2 s apart span 44 × 2 = 88 s, which gives the duration 00:01:28. The size is
		// not checked.
		assertTrue(alert().startsWith(PARTS + "\nPoints: 45\nDuration: 00:01:28\nSize: "));
		show(list);
		Phone.press("Delete");
		on(DeleteTrackForm.class, "Yes");
		assertEquals("Deleted \"" + PARTS + "\".", alert());
		List<String> stores = Arrays.asList(RecordStore.listRecordStores());
		// Deleting a track also removes its part store.
		assertFalse(stores.contains(PARTS) || stores.contains("part_" + PARTS + ".1"));
		for (int i = 0; i < list.size(); i++)
			assertFalse(list.getString(i).equals(PARTS) || list.getString(i).startsWith("conf_"));
		show(list);
		Phone.press("Delete All");
		on(DeleteAllConfirmForm.class, "Yes");
		assertEquals("Deleted ALL OK.", alert());
		assertEquals(0, list.size());
		for (String n : RecordStore.listRecordStores())
			assertTrue(n, n.startsWith("conf_") || n.equals("MIDPLog"));
	}

	@Test
	public void exportsIgcThroughTheFolderChoiceThenKmlAndGpxToTheStoredFolder() throws Exception {
		list(NAME);
		Phone.press("Export");
		on(FormatChoiceList.class, "OK"); // IGC
		select((FileChooser) Phone.waitFor(FileChooser.class), "c/");
		Phone.fire();
		FileBrowserList dirs = (FileBrowserList) Phone.waitFor(FileBrowserList.class);
		select(dirs, "tracks/");
		Phone.press("OK");
		for (int i = 0; i < 50 && Phone.current() == dirs; i++)
			Thread.sleep(100);
		Phone.press("OK"); // [save]
		assertEquals("Saved to file:///c/tracks/2025-12-12_10_00.igc", alert());
		List<String> b = new ArrayList<>();
		for (String l : Files.readAllLines(new File(root, "c/tracks/2025-12-12_10_00.igc").toPath()))
			if (l.startsWith("B") || l.startsWith("HFDTE"))
				b.add(l);
		// One HFDTE line plus one B record for each of NAME's 35 points.
		assertEquals(36, b.size());
		assertEquals("HFDTE121225", b.get(0));
		// Point 0 in IGC format: latitude 46.69° is 46° 41.400′ and longitude 7.83° is 7° 49.800′.
		// Both read one thousandth of a minute lower because of the 24-bit storage. Pressure
		// altitude is 00000 and GNSS altitude is 01200.
		assertEquals("B1000004641399N00749799EA0000001200", b.get(1));
		// Point 34 is 68 s after T0, at 1234 m.
		assertEquals("B1001084641603N00750207EA0000001234", b.get(35));

		for (int format = 1; format <= 2; format++) {
			list(PARTS);
			Phone.press("Export");
			((FormatChoiceList) Phone.waitFor(FormatChoiceList.class)).setSelectedIndex(format, true);
			Phone.press("OK");
			assertEquals("Saved to file:///c/tracks/2025-12-12_11_00." + (format == 1 ? "kml" : "gpx"), alert());
		}
		Document kml = xml("kml");
		// Three placemarks: the start point, the track and the end point.
		assertEquals(3, kml.getElementsByTagName("Placemark").getLength());
		assertEquals(45, coordinates(kml, 1).split("\\s+").length); // both stores
		assertPoint(0, coordinates(kml, 0)); // Start
		assertPoint(44, coordinates(kml, 2)); // End
		Document gpx = xml("gpx");
		assertEquals(45, gpx.getElementsByTagName("trkpt").getLength());
		Element p = (Element) gpx.getElementsByTagName("trkpt").item(40);
		assertPoint(40, p.getAttribute("lon") + "," + p.getAttribute("lat") + ",1240");
		// Point 40 is 80 s after T0, so minute 01 and second 20; the hour is left open.
		assertTrue(p.getTextContent().matches("\\s*1240.0\\s*2025-12-12T\\d\\d:01:20Z\\s*"));
	}

	static Document xml(String ext) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(root, "c/tracks/2025-12-12_11_00." + ext));
	}

	static String coordinates(Document kml, int i) {
		return kml.getElementsByTagName("coordinates").item(i).getTextContent().trim();
	}

	/** "lon,lat,ele" of point i, to the precision of the stored 24 bits. */
	static void assertPoint(int i, String lonLatEle) {
		String[] f = lonLatEle.split(",");
		assertEquals(7.83 + 0.0002 * i, Double.parseDouble(f[0]), 3e-5);
		assertEquals(46.69 + 0.0001 * i, Double.parseDouble(f[1]), 3e-5);
		assertEquals(1200 + i, Integer.parseInt(f[2]));
	}

	/** GPX times are UTC on a phone in another time zone too. */
	@Test
	public void exportKeepsEveryNthPointByTheUploadInterval() throws Exception {
		// Six seconds between kept points, with points 2 s apart, keeps every third point.
		GpsTrackLive.getSettings().uploadInterval = 6;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TimeZone zone = GpsTrackLive.calendar.getTimeZone();
		GpsTrackLive.calendar.setTimeZone(TimeZone.getTimeZone("Europe/Zurich"));
		try {
			TrackSender.writeTrack(3, new DataOutputStream(out), PARTS, null);
		} finally {
			// The calendar is shared and static, so its zone is restored even when writeTrack
			// throws.
			GpsTrackLive.calendar.setTimeZone(zone);
		}
		String[] pts = out.toString().split("<trkpt ");
		assertEquals(15, pts.length - 1); // 0, 3, ... 42 of 45
		// pts[2] is point 3, 6 s after T0, and is printed in UTC although the phone's zone is
		// Zurich.
		assertTrue(pts[2].contains("<time>2025-12-12T10:00:06Z</time>"));
	}

	@Test
	public void emailsTheTrackToAValidAddressOnly() throws Exception {
		TrackingServer server = login();
		list(NAME);
		Phone.press("Email");
		EmailAddressForm form = (EmailAddressForm) Phone.waitFor(EmailAddressForm.class);
		form.setString("pilot@example");
		Phone.press("OK");
		// An address whose domain has no dot is rejected.
		assertEquals("Please enter a valid email address.", alert());
		show(form);
		form.setString("pilot@example.com");
		Phone.press("OK");
		String answer = alert();
		assertTrue(answer, answer.startsWith("Track " + NAME + " mailed to pilot@example.com (mail/"));
		// The alert ends with "(path)". The text between "(" and the last character is the mail
		// file, relative to the server's data folder.
		List<String> mail = Files.readAllLines(new File(server.dataDir(), answer.substring(answer.indexOf("(") + 1, answer.length() - 1)).toPath());
		assertEquals(Arrays.asList("To: pilot@example.com", "User: demo"), mail.subList(0, 2));
		List<String> b = new ArrayList<>();
		for (String l : mail)
			if (l.startsWith("B"))
				b.add(l);
		// Only NAME's 35 points are mailed.
		assertEquals(35, b.size());
		assertEquals("B1000004641399N00749799EA0000001200", b.get(0));
		assertEquals("B1001084641603N00750207EA0000001234", b.get(34));
	}

	@Test
	public void submitsTheStoredTrackInFormat9() throws Exception {
		TrackingServer server = login();
		list(PARTS);
		Phone.press("Submit");
		on(SubmitMenu.class, "OK"); // 1.Submit
		String answer = alert();
		assertTrue(answer, answer.startsWith("Track stored: 45 points, from 2025-12-12T10:00:00Z to 2025-12-12T10:01:28Z (tracks/demo_0_77001"));
		// The alert names the stored file in parentheses, the same way as in the email test.
		List<String> csv = Files.readAllLines(new File(server.dataDir(), answer.substring(answer.indexOf("(") + 1, answer.length() - 1)).toPath());
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < 45; i++)
			expected.add(Instant.ofEpochSecond(T0 + 2 * i) + "," + deg(466900 + i) + "," + deg(78300 + 2 * i) + "," + (1200 + i));
		assertEquals(expected, csv.subList(csv.size() - 45, csv.size()));
	}

	static String deg(long tenThousandths) {
		// Scales to 24-bit units and back. For example, 466900 is 46.69° and 46.69 × 46603 =
		// 2175894.07, kept as 2175894 and divided by 46603 again.
		return String.format(Locale.ROOT, "%.6f", new FieldElement(tenThousandths, -4).multiply(46603L).toLong() / 46603.0);
	}

	@Test
	public void submitsTheLiveSessionInFormat10() throws Exception {
		TrackingServer server = login();
		// n is the count before the packet, so the loop below can tell when the packet has
		// arrived.
		int n = server.points().size();
		// a live packet of session 77001 with point 0 (lat, lon in 24 bits)
		byte[] p = ByteBuffer.allocate(21).put((byte) 0xA8).putInt(77001).putShort((short) 1).putInt(T0)
				.put(new byte[] { 0x21, 0x33, (byte) 0x96, 0x05, (byte) 0x91, 0x65 }).putShort((short) 1200).array();
		// Sent over UDP to port 18997 on localhost. The loop then waits up to 5 s for the server
		// to record it.
		new DatagramSocket().send(new DatagramPacket(p, p.length, InetAddress.getByName("127.0.0.1"), 18997));
		for (int i = 0; i < 50 && server.points().size() == n; i++)
			Thread.sleep(100);
		list(NAME);
		Phone.press("Submit");
		((SubmitMenu) Phone.waitFor(SubmitMenu.class)).setSelectedIndex(1, true);
		Phone.press("OK"); // 2.Submit: the data already sent
		// Only the one point from the packet is counted, not NAME's 35 stored points.
		assertTrue(alert().startsWith("Track stored: 1 points, from 2025-12-12T10:00:00Z"));
	}

	static TrackingServer login() throws Exception {
		// The server's file names and mail headers contain this user ("tracks/demo_…", "User:
		// demo").
		GpsTrackLive.getSettings().setUserName("demo");
		GpsTrackLive.getSettings().setUserPassword("demo");
		return Phone.server();
	}
}
