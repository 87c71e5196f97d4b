// Stand-in for a phone's serial port with a GPS receiver plugged in, not part of the app:
// MicroEmulator's Connector opens protocol "comm" through this class. The ports are those named in
// the system property microedition.commports (standin.DevicesInit sets "COM1"); the receiver on
// them sends the NMEA file of standin.NmeaReplay (system property standin.nmea) in real time.
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.cldc.ClosedConnection;

import standin.NmeaStream;

public class Connection implements ClosedConnection {

    /** name is e.g. "comm:COM1;baudrate=9600": the port, then options (only baudrate is used). */
    public javax.microedition.io.Connection open(String name) throws IOException {
        String[] parts = name.substring(name.indexOf(':') + 1).split(";");
        String ports = "," + System.getProperty("microedition.commports", "") + ",";
        if (parts[0].length() == 0 || ports.indexOf("," + parts[0] + ",") < 0) {
            throw new ConnectionNotFoundException("no serial port " + parts[0] + " (ports: "
                    + System.getProperty("microedition.commports") + ")");
        }
        int baudRate = 9600;
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith("baudrate=")) {
                try {
                    baudRate = Integer.parseInt(parts[i].substring(9));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("baudrate in " + name);
                }
            }
        }
        return new Port(baudRate);
    }

    /** An open port: the receiver's output to read; the receiver takes no input. */
    static final class Port implements CommConnection {
        private final NmeaStream in = new NmeaStream();
        private int baudRate;

        Port(int baudRate) throws IOException {
            this.baudRate = baudRate;
        }

        public int getBaudRate() {
            return baudRate;
        }

        /** Returns the rate set before. */
        public int setBaudRate(int rate) {
            int old = baudRate;
            baudRate = rate;
            return old;
        }

        public InputStream openInputStream() {
            return in;
        }

        public DataInputStream openDataInputStream() {
            return new DataInputStream(in);
        }

        /**
         * A real serial port accepts output; here every output stream fails with IOException.
         */
        public OutputStream openOutputStream() throws IOException {
            throw new IOException("the stand-in GPS receiver takes no input");
        }

        public DataOutputStream openDataOutputStream() throws IOException {
            throw new IOException("the stand-in GPS receiver takes no input");
        }

        public void close() {
            in.close();
        }
    }
}
