// Stand-in device setup for MicroEmulator, not part of the app. Start MicroEmulator with
// "--impl standin.DevicesInit" to announce the stand-in devices to the MIDlet through the system
// properties it reads: microedition.location.version (the JSR-179 internal GPS, standin.InternalGps).
package standin;

import java.util.Map;

import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.microedition.ImplementationInitialization;

public class DevicesInit implements ImplementationInitialization {
    static final String LOCATION_VERSION = "microedition.location.version";

    /** Sets the properties both where MicroEmulator hands them to MIDlets and in the JVM. */
    public void registerImplementation(Map parameters) {
        MIDletSystemProperties.setProperty(LOCATION_VERSION, "1.0");
        System.setProperty(LOCATION_VERSION, "1.0");
    }

    /** Tells the user where the stand-in GPS reads from and where the sms: outbox is. */
    public void notifyMIDletStart() {
        String nmea = System.getProperty(NmeaReplay.FILE_PROPERTY);
        System.err.println("stand-in internal GPS (JSR-179) replays "
                + (nmea == null ? "the shipped track " + NmeaReplay.DEFAULT_RESOURCE : nmea)
                + "; sms: messages go to "
                + System.getProperty("standin.sms.outbox", "target/sms-outbox.txt"));
    }

    /** The MIDlet is gone: its location listeners stop receiving. */
    public void notifyMIDletDestroyed() {
        InternalGps.stopAll();
    }
}
