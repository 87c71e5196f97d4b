// Stand-in device setup for MicroEmulator, not part of the app. Start MicroEmulator with
// "--impl standin.DevicesInit" to switch on the stand-in GPS devices and announce them to the
// MIDlet through the system properties it reads: microedition.location.version (the JSR-179
// internal GPS, standin.InternalGps), microedition.commports (the serial GPS on COM1,
// org.microemu.cldc.comm.Connection); it starts the WinMobile GPS feed on 127.0.0.1:20175
// (standin.WinMobileGps) and the Bluetooth GPS (standin.BluetoothGps). All replay the NMEA file
// named by the system property standin.nmea (default: the shipped track).
package standin;

import java.io.IOException;
import java.util.Map;

import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.microedition.ImplementationInitialization;

public class DevicesInit implements ImplementationInitialization {
    static final String LOCATION_VERSION = "microedition.location.version";
    static final String COMM_PORTS = "microedition.commports";

    /**
     * Sets the properties both where MicroEmulator hands them to MIDlets and in the JVM, and starts
     * the devices that serve a link (each once; a device that cannot start is reported).
     */
    public void registerImplementation(Map parameters) {
        MIDletSystemProperties.setProperty(LOCATION_VERSION, "1.0");
        System.setProperty(LOCATION_VERSION, "1.0");
        MIDletSystemProperties.setProperty(COMM_PORTS, "COM1");
        System.setProperty(COMM_PORTS, "COM1");
        try {
            WinMobileGps.start();
        } catch (IOException e) {
            System.err.println("stand-in WinMobile GPS feed not started on 127.0.0.1:" + WinMobileGps.PORT + ": " + e);
        }
        try {
            BluetoothGps.start();
        } catch (IOException e) {
            System.err.println("stand-in Bluetooth GPS not started: " + e);
        }
    }

    /** Tells the user what the stand-in GPS devices replay and where the sms: outbox is. */
    public void notifyMIDletStart() {
        String nmea = System.getProperty(NmeaReplay.FILE_PROPERTY);
        System.err.println("stand-in GPS devices (internal JSR-179, serial COM1, WinMobile feed on 127.0.0.1:"
                + WinMobileGps.PORT + ", Bluetooth \"Stand-in GPS\") replay "
                + (nmea == null ? "the shipped track " + NmeaReplay.DEFAULT_RESOURCE : nmea)
                + "; sms: messages go to "
                + System.getProperty("standin.sms.outbox", "target/sms-outbox.txt"));
    }

    /** The MIDlet is gone: its location listeners stop receiving. */
    public void notifyMIDletDestroyed() {
        InternalGps.stopAll();
    }
}
