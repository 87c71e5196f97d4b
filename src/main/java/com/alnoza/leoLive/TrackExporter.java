/*
 * Reads a track saved in record stores and turns its points into bytes. The main store named after
 * the track holds a header in record 1 and points in records 2 onward, and the header's partCount
 * says how many further stores named "part_<track>.<n>" follow. loadTrackPoints and writeTrack
 * walk this chain the same way and keep every sampleSkip-th point, counting across records and
 * parts. loadTrackPoints returns the points in format 9 as a byte array, while writeTrack wraps
 * them in the header and footer of the chosen format (2 KML, 3 GPX, 4 CSV, 7 IGC; 0 and 1 add
 * nothing). Both update a Gauge as they go and set the shared recordName.
 */
package com.alnoza.leoLive;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TimeZone;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class TrackExporter {

	public static byte[] loadTrackPoints(String trackName, Gauge progressBar,
			StringItem pointCountLabel) throws IOException, RecordStoreException {
		int progress = 0;

		int maxPoints;

		ByteArrayOutputStream buffer;
		DataOutputStream out;
		buffer = new ByteArrayOutputStream();
		out = new DataOutputStream(buffer);

		// set the record filename
		recordName = trackName;

		RecordStore recordStore = null;

		int fileRecord = 0;
		int numRecords = 0;

		// With uploadInterval 10 this is 5, keeping points 0, 5, 10 and so on. An interval below 2
		// gives 0, and the divisions by sampleSkip below then throw ArithmeticException.
		int sampleSkip = GpsTrackLive.getSettings().uploadInterval / 2;

		byte[] b = null;
		byte[] point;
		GpsPoint tp = null;
		String label;

		try {
			recordStore = RecordStore.openRecordStore(trackName, false);
			// if the header isn't accessible or looks invalid, bomb out
			numRecords = recordStore.getNumRecords();

			// An empty store, or one holding only the header, has no points to load, so the method
			// returns null.
			if (numRecords <= 1) {
				return null;
			}

			// 361 bytes hold one count byte plus 30 points of 12 bytes each; records are read into
			// this single reused buffer.
			b = new byte[361];
			tp = new GpsPoint();

			RecordHeader h = new RecordHeader();

			if (!h.readHeader(recordStore.getRecord(1))) {
				return null;
			}

			// The progress maximum is the number of points that will be written: pointCount 1000
			// with sampleSkip 5 gives 200.
			unnamed.InputValidator.setProgressMax(h.pointCount / sampleSkip);
			maxPoints = h.pointCount;

			// Aims for about ten label updates: 1000 / (5 * 10) = 20, so the label changes every
			// 20 written points. Fewer than 50 points gives 0, forced to 1 so the modulo below
			// does not divide by zero.
			int labelStep = h.pointCount / (sampleSkip * 10);

			if (labelStep == 0) {
				labelStep = 1;
			}

// page thru the track, one part at a time

			int pointIndex = 0;

			// Runs partCount + 1 times. Pass 0 reads the main store opened above, and each later
			// pass reads the part store opened at the end of the previous pass; with partCount 2
			// that is the track, part_<track>.1 and part_<track>.2.
			for (int part = 0; part <= h.partCount; ++part) {
// scan the records, skipping the header

				for (fileRecord = 2; fileRecord <= numRecords; ++fileRecord) {
					recordStore.getRecord(fileRecord, b, 0);
					RecordReader reader = new RecordReader(b);

					while ((point = reader.nextPoint()) != null) {
						// pointIndex carries over between records and parts, so sampling follows
						// the whole track rather than restarting in each record.
						if ((pointIndex++ % sampleSkip) != 0) {
							continue;
						}

						tp.write(9, point, out);
						++progress;

						// Every labelStep-th written point updates the label, each one when labelStep
						// is 1.
						if (progress % labelStep == 0) {
							pointCountLabel.setLabel("Points: " + (progress)
									+ " of " + (h.pointCount / sampleSkip));
						}

						if (progress % 500 == 0) { // release some mem every 500 pts
							System.gc();
						}

						unnamed.InputValidator.setProgress(progressBar,
								progress);
					}

				}

				// Breaking before the reopen leaves the last store open, and the finally block
				// closes it.
				if (part == h.partCount) {
					break;
				}

				recordStore.closeRecordStore();
				label = "part_" + trackName + "." + (part + 1);
				recordStore = RecordStore.openRecordStore(label, false);

				numRecords = recordStore.getNumRecords();
			}

			// The final label shows the header's full point count, not the sampled count shown
			// while loading.
			pointCountLabel.setLabel("Points: " + maxPoints);
			System.gc();
			return buffer.toByteArray();
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}

		}
	}

	/** name of the track being exported */
	private static String recordName;

	/**
	 * Writes the format header, then every sampled point through GpsPoint.write, then the footer.
	 * Unlike loadTrackPoints, a store without points or with an unreadable header does not abort:
	 * the header stays zeroed, so only the main store is scanned and no points may be written.
	 */
	public static void writeTrack(int format, DataOutputStream out,
			String trackName, Gauge progressBar) throws IOException, RecordStoreException {

		int numRecords = 0;
		RecordStore recordStore = null;
		int fileRecord = 0;
		int progress = 0;

		int sampleSkip = GpsTrackLive.getSettings().uploadInterval / 2;

		try {

			// set the record filename
			recordName = trackName;

// write the header required by the chosen format

			switch (format) {
			case 0:
				break;

			case 1:
				break;

			case 2:
				out.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n"
						.getBytes());
				out.write("<kml xmlns=\"http://www.google.com/earth/kml/2\">\r\n"
						.getBytes());
				out.write("  <Document>\r\n".getBytes());
				out.write("    <name>2006-11-01b</name>\r\n".getBytes());
				out.write("    <Style id=\"waypoint\">\r\n".getBytes());
				out.write("      <IconStyle>\r\n".getBytes());
				out.write("        <Icon>\r\n".getBytes());
				out.write("          <href>root://icons/bitmap-4.png</href>\r\n"
						.getBytes());
				out.write("          <x>160</x>\r\n".getBytes());
				out.write("          <w>32</w>\r\n".getBytes());
				out.write("          <h>32</h>\r\n".getBytes());
				out.write("        </Icon>\r\n".getBytes());
				out.write("      </IconStyle>\r\n".getBytes());
				out.write("    </Style>\r\n".getBytes());
				out.write("    <Style id=\"track\">\r\n".getBytes());
				out.write("      <LineStyle>\r\n".getBytes());
				out.write("        <color>64eeee17</color>\r\n".getBytes());
				out.write("        <width>6</width>\r\n".getBytes());
				out.write("      </LineStyle>\r\n".getBytes());
				out.write("    </Style>\r\n".getBytes());
				break;

			case 3:
				out.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n"
						.getBytes());
				out.write("<gpx version=\"1.0\"\r\n".getBytes());
				out.write("creator=\"GpsTrackLive - http://www.flightlog.example\"\r\n"
						.getBytes());
				out.write("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"".getBytes());
				out.write(" xmlns=\"http://www.topografix.com/GPX/1/0\"\r\n"
						.getBytes());
				out.write("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\r\n".getBytes());
				out.write("<trk>\r\n".getBytes());
				out.write("<name>".getBytes());
				out.write(recordName.getBytes());
				out.write("</name>\r\n".getBytes());
				out.write("<trkseg>\r\n".getBytes());
				break;

			case 4:
				out.write("latitude,longitude,alt\r\n".getBytes());
				break;

// case 7: IGC

			case 7:
				String userName;
				String glider;

				TimeZone tz = TimeZone.getDefault();
				Settings preferences = GpsTrackLive.getSettings();

// data record always includes userName and glider defaults

				userName = preferences.getUserName();
				glider = preferences.gliderName;

// IGC spec requires a date record, all others are optional, make up our own
//  (using date in file name)

				String dateRec = recordName.substring(8, 10)
						+ recordName.substring(5, 7)
						+ recordName.substring(2, 4);

// put out the actual header data

				out.write((
						"ALLVXXX Leonardo Live\r\n"

								+ "HFDTE" + dateRec + "\r\n"
								+ "HFFXA100\r\n"
								+ "HFPLTPilot: " + userName
								+ "\r\n"
								+ "HFPLTPILOTINCHARGE: " + userName
								+ "\r\n"
								+ "HFTZOTimezone:" + (tz.getRawOffset() / 3600000)
								+ "\r\n" + "HFSITSite:\r\n"
								+ "HFGTYGliderType: " + glider
								+ "\r\n"
								+ "HPGIDGliderID:\r\n"
								+ "HFCIDCOMPETITIONID:\r\n"
								+ "HFCCLCOMPETITIONCLASS:\r\n"
								+  "HFRFWFIRMWAREVERSION: "
								+ preferences.getVersion() + "\r\n"
								+ "HFRHWHARDWAREVERSION: 1.00\r\n"
								+ "HFFTYFRTYPE: "
								+ GpsTrackLive.getPlatform()
								+ "\r\n"
								+ "HFGPS: "
								+ preferences.getGpsDescription()
								+ "\r\n"
								+ "I00\r\n"
								+ "LLLV Created on the mobile phone\r\n"
								+ "LLLV Mobile Phone: "
								+ GpsTrackLive.getPlatform()
								+ "\r\n"
								+ "LLLV Client Program: "
								+ preferences.getAppName()
								+ "\r\n" +  "LLLV Client Version: " + preferences.getVersion() + "\r\n").getBytes());
				break;
			}

// open the actual record store

			recordStore = RecordStore.openRecordStore(trackName, false);

			numRecords = recordStore.getNumRecords();

			RecordHeader h = new RecordHeader();

			if (numRecords > 1) {
				if (h.readHeader(recordStore.getRecord(1))) {
					// IGC session and track lines are added only when the header was read, after
					// the fixed IGC header lines.
					if (format == 7) {
						out.write(
								new String("LXLL sessionID: " + h.sessionId
										+ "\r\n").getBytes());
						out.write(new String("LXLL trackID: " + h.trackId
								+ "\r\n").getBytes());
					}

				}
			}

			unnamed.InputValidator.setProgressMax(h.pointCount
					/ sampleSkip);

// make a scratch record and point structure

			byte[] b = new byte[361];
			byte[] point;
			// Keeps the last point read, whether or not it was sampled, so the KML End marker is
			// the true track end.
			byte[] lastRecord = null;
			GpsPoint tp = null;
			tp = new GpsPoint();

// page thru the track, one part at a time

			int pointIndex = 0;

			for (int part = 0; part <= h.partCount; ++part) {
// scan the records, skipping the header

				for (fileRecord = 2; fileRecord <= numRecords; ++fileRecord) {
					recordStore.getRecord(fileRecord, b, 0);
					RecordReader reader = new RecordReader(b);

					while ((point = reader.nextPoint()) != null) {

						lastRecord = point;

// handle the start of the track

						if (pointIndex == 0) {
							switch (format) {
							case 2:
								out.write("    <Placemark>\r\n".getBytes());
								out.write("      <name>Start</name>\r\n".getBytes());
								out.write("      <styleUrl>#waypoint</styleUrl>\r\n"
												.getBytes());
								out.write("      <Point>\r\n".getBytes());
								out.write("        <coordinates>\r\n".getBytes());

								tp.write(format, point, out); // write the start of the track waypoint
								out.write("        </coordinates>\r\n".getBytes());
								out.write("      </Point>\r\n".getBytes());
								out.write("    </Placemark>\r\n".getBytes());

// start the overall track linestring

								out.write("    <Placemark>\r\n".getBytes());
								out.write("      <name>Track</name>\r\n".getBytes());
								out.write("      <styleUrl>#track</styleUrl>\r\n"
												.getBytes());
								out.write("      <LineString>\r\n".getBytes());
								out.write("        <coordinates>\r\n".getBytes());
								break;
							}
						}

// write the point to the outputstream

						if (pointIndex++ % sampleSkip == 0) {
							tp.write(format, point, out);

							if (++progress % 500 == 0) {
								System.gc();
							}

							unnamed.InputValidator.setProgress(progressBar,
									progress);
						}
					}
				}

				if (part == h.partCount) {
					break;
				}

				recordStore.closeRecordStore();
				String label = "part_" + trackName + "." + (part + 1);
				recordStore = RecordStore.openRecordStore(label, false);

				numRecords = recordStore.getNumRecords();
			}

			// The LineString opens only when a first point exists, so it is closed only in that
			// case; an empty track gets just the document footer.
			if (lastRecord != null) {
				switch (format) {
				case 2:
					out.write("        </coordinates>\r\n".getBytes());
					out.write("      </LineString>\r\n".getBytes());
					out.write("    </Placemark>\r\n".getBytes());
// write the end of the track waypoint

					out.write("    <Placemark>\r\n".getBytes());
					out.write("      <name>End</name>\r\n".getBytes());
					out.write("      <styleUrl>#waypoint</styleUrl>\r\n".getBytes());
					out.write("      <Point>\r\n".getBytes());
					out.write("        <coordinates>\r\n".getBytes());

					tp.write(format, lastRecord, out);
					out.write("        </coordinates>\r\n".getBytes());
					out.write("      </Point>\r\n".getBytes());
					out.write("    </Placemark>\r\n".getBytes());

					break;
				}
			}

			switch (format) {
			case 0:
				break;

			case 1:
				break;

			case 2:

// close the document

				out.write("  </Document>\r\n".getBytes());
				out.write("</kml>\r\n".getBytes());
				break;

			case 3:
				// Closes the trkseg and trk opened by the GPX header; CSV and IGC need no footer.
				out.write("</trkseg>\r\n".getBytes());
				out.write("</trk>\r\n".getBytes());
				out.write("</gpx>\r\n".getBytes());
				break;

			case 4:
				break;

			case 7:
				break;
			}
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}

		}

		// Reached only when no exception escapes the try block.
		System.gc();
	}

}
