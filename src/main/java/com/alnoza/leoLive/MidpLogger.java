/*
 * Stores log lines as records in a record store named MIDPLog and keeps a separate in-memory
 * buffer of timestamped NMEA lines. Entries must pass a level filter taken from the settings
 * before they are written, and they can also be echoed to standard output. Stored records and
 * buffered lines can be dumped to a stream while a gauge shows progress. uploadLogFile takes the
 * whole store, adds a device and user header, compresses it and sends it as a multipart POST to
 * the configured website.
 */
package com.alnoza.leoLive;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.Compressor;
import unnamed.InputValidator;
import unnamed.LineBuffer;

//
// 	MidpLogger - A RecordStore-based C-Style logging class for J2ME Midp
//
public final class MidpLogger {



	private static String[] levelNames = { "NONE", "EXPRESS", "ERROR  ", "WARNING  ", "INFO   ", "DEBUG  ", "TRACE" };
	
	// enable echoing of log file entries to stdout
	private boolean echoToConsole;
	
	// true if you want to prepend information to each line
	private boolean prefixLevel = true;


    private RecordStore recordStore;
 		
    private LineBuffer lineBuffer;

    private Settings settings = GpsTrackLive.getSettings();
	

    public MidpLogger(boolean createMainLog) throws RecordStoreException {

	echoToConsole = settings.logToConsole;  // echo to stdout if the settings ask for it
		// With the prefix off, levelNames is not consulted when an entry is built.
		prefixLevel = false;  // no level prefix
		
		// Opening without create first, then retrying with create on RecordStoreNotFoundException,
		// yields the existing store or a new empty one.
		try {
			recordStore = RecordStore.openRecordStore("MIDPLog",false);
		} catch (RecordStoreNotFoundException e) {
			recordStore = RecordStore.openRecordStore("MIDPLog",true);
		}
		
		lineBuffer = new LineBuffer();
	
    }
    
    
 	public RecordStore openRecordStore() throws RecordStoreException {

		try {
			recordStore = RecordStore.openRecordStore("MIDPLog",false);
		} catch (RecordStoreNotFoundException e) {
			recordStore = RecordStore.openRecordStore("MIDPLog",true);
		}
		return recordStore;
	}
 	
 	public RecordStore getRecordStore() {

		return recordStore;
	}
    
	public void log(String logEntry, int logLevel) {

		// An entry passes when its level is at most the configured level: with a setting of 4,
		// levels 0 to 4 pass and 5 and 6 do not.
		if (logLevel <= settings.getLogLevel() )  { // user-adjustable
			StringBuffer sb = new StringBuffer();

			if ( prefixLevel )
				sb.append(levelNames[logLevel]).append(" ");

			sb.append(logEntry);

			String entry = new String(sb);
			
			ByteArrayOutputStream baos;
			DataOutputStream dos;

			try {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				// writeUTF stores a two-byte length before the modified UTF-8 text. An entry
				// longer than 65535 encoded bytes throws, is silently not stored, and is still
				// echoed below.
				dos.writeUTF(entry);
				byte recordData[] = baos.toByteArray();
				recordStore.addRecord(recordData,0,recordData.length);
			} catch (Exception ignore) { }

			if (echoToConsole)
				System.out.println(sb);
		}
	}

	 protected void close() {
			try{
		    	recordStore.closeRecordStore();
		     }
		     catch(Exception ex){}
	    }
	
	/**
	 * Recent lines go to the in-memory LineBuffer, not the record store, and only while
	 * logNmea is set.
	 */
	public void logTimestamped(String logEntry) {
		if(!settings.logNmea){ return; }
	        
		String entry = GpsTrackLive.nowTimestamp() + ": " + logEntry;
		lineBuffer.addLine(entry);
	}


	public void writeRecentLines(DataOutputStream dos, Gauge gg) {
		
		try {
			String lines[] = lineBuffer.getLines();
			int recCount = lines.length;
			InputValidator.setProgressMax(recCount);
			// Lines are numbered from 1 in the output, each written as number, colon, text and
			// newline; the gauge advances once per line.
			for (int x = 1; x <= recCount ; x++) {
			    dos.write((x+":"+lines[x-1]+"\n").getBytes());
				InputValidator.setProgress(gg, x);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void writeRecordStore(DataOutputStream dos, Gauge gg) throws RecordStoreException {
		int recCount = recordStore.getNumRecords();
		InputValidator.setProgressMax(recCount);
		try {
			// Record ids in a record store start at 1, so ids 1 to getNumRecords are read in turn.
			// Any read or write failure ends the dump through the catch below without rethrowing.
			for (int x = 1; x <= recCount ; x++) {
			    byte[] inputRecord = recordStore.getRecord(x);
			    String logRecord = LogViewer.decodeRecord(inputRecord);
			    dos.write((x+":"+logRecord+"\n").getBytes());
			    InputValidator.setProgress(gg, x);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	public static void uploadLogFile(String logFileName, Gauge gg, StringItem curSize, StringItem totSize) throws Exception {
		
    	HttpConnection	hpc= null;
    	DataOutputStream	dos = null;

		Settings settings =  GpsTrackLive.getSettings();

		try {
			curSize.setLabel("Preparing File");

			// Port 81 is appended to the host only when the settings ask for the alternate port.
			String port = "";
			if (settings.usesAlternatePort()) {
				port = ":81";
			}

			hpc = (HttpConnection) Connector.open("http://"+settings.getWebsite()+port+"/client.php");
	    	hpc.setRequestMethod(HttpConnection.POST);
	    	hpc.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
	
	    	String kode = "AaB03x"; // MULTIPART SEPARATOR
	    	hpc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + kode);
	
	    	dos = new DataOutputStream(hpc.openDataOutputStream());
	
	    	// A boundary line comes before each form field; the fourth boundary opens the file
	    	// part, whose headers follow.
	    	dos.write(("--" + kode + "\r\n").getBytes());   // BEGIN BLOCK
	    	writeHttpParam("op","uploadLogFile",dos);
	    	dos.write(("--" + kode + "\r\n").getBytes());   // BEGIN BLOCK
	    	writeHttpParam("compressed","1",dos);
	    	dos.write(("--" + kode + "\r\n").getBytes());   // BEGIN BLOCK
	    	writeHttpParam("logfile","1",dos);
	    	dos.write(("--" + kode + "\r\n").getBytes());   // BEGIN BLOCK
	
	    	// write the header name for a file upload
	    	dos.write(("Content-Disposition: form-data; name=\"logfile\"; filename=\"" + logFileName + "\"\r\n").getBytes());
	
	    	// we have to have a content type
	    	dos.write("Content-Type: application/octet-stream\r\n\r\n".getBytes());
	
	    	// write the logfile
	    	String logleader = "platform: " + GpsTrackLive.getPlatform() + "\n";
			logleader = logleader + "freeMemory: "+Long.toString(Runtime.getRuntime().freeMemory()) + " / totalMemory: " + Runtime.getRuntime().totalMemory()+"\n";
			logleader += "gps: " + settings.getBtName() + "\n";
			logleader += "programName: " + settings.getAppName() + "\n";
		    logleader += "programVersion: " + settings.getVersion() + "\n";
			logleader += "gliderType: "+Integer.toString(settings.gliderType)+"\n";
			logleader += "gliderName: "+settings.gliderName+"\n";
			logleader += "userID: "+settings.getUserId()+"\n";
			logleader += "username: "+settings.getUserName()+"\n";
			logleader += "------------------------------------------\n";
	
			String fullText = logleader ;
			
			// The method is static, so it reads the shared logger's store. A failing record read
			// stops the loop, and the text built so far is still uploaded.
			int recCount = GpsTrackLive.log.recordStore.getNumRecords();
			InputValidator.setProgressMax(recCount);
			try {
				for (int x = 1; x <= recCount ; x++) {
					 byte[] inputRecord = GpsTrackLive.log.recordStore.getRecord(x);
					 String logRecord = LogViewer.decodeRecord(inputRecord);
					 fullText = fullText + x+":"+logRecord+"\n";
					 InputValidator.setProgress(gg, x);
				}
			} catch (Exception e) {
			} 
	
			curSize.setLabel("Compressing File");
			totSize.setLabel("Log Size: "+  InputValidator.formatSize(fullText.length()) );
			
			Compressor.progress = gg;
			// The same gauge is reused: its maximum switches from the record count to the text
			// length before the compressor is run.
			InputValidator.setProgressMax(fullText.length());
			byte[] compressed = Compressor.compress(fullText.getBytes()); 
			
			totSize.setLabel("Compressed Size: "+  InputValidator.formatSize(compressed.length) );
			
			curSize.setLabel("Uploading log");
	
			dos.write( compressed );
			dos.write("\r\n".getBytes());
	
			// The closing boundary carries a trailing "--", and the response code is read only
			// after the body stream is closed.
			dos.write(("--" + kode + "--\r\n").getBytes());
			dos.close();
			if (hpc.getResponseCode() != HttpConnection.HTTP_OK) throw new Exception("HTTP POST Failed with Code " + hpc.getResponseCode());
		} finally {
			try {
	    		if (dos != null)
	    			dos.close();
				if (hpc != null)
					hpc.close();
			} catch (Exception e) {}
		}
	
	}	

	 /**
	  * Writes one part's header, a blank line, the value and CRLF; the caller must write the
	  * boundary line first. A null value leaves the part empty, and write errors are logged rather
	  * than thrown.
	  */
	 private static void writeHttpParam( String name, String val, DataOutputStream os ) {
	    	try {
	    		os.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes());

	    		if ( val != null )
	    			os.write(val.getBytes());

	    		os.write("\r\n".getBytes());

	    	} catch ( Exception e ) {
	    		GpsTrackLive.log((byte) 2, "MIDPLogger.writeHttpParam: Exception:"+e.toString());

	    	}
	    }

	
	
	public String getRecentLines(int lineCount) {
		String ret = "";
		try {
			String lines[] = lineBuffer.getLines();
			for (int x = 1; x <= 10 ; x++) {
			    ret = ret + x+":"+lines[x-1]+"\n";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
    
    
    
}
