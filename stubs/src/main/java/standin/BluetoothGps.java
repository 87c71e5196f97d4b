// Stand-in for a Bluetooth GPS receiver, not part of the app: a device on BlueCove's emulated
// Bluetooth stack (bluecove.stack=emulator, its air simulator running in this JVM) at address
// 0B1000000100, named "Stand-in GPS" by /standin/bluecove.emulator.properties, that offers the
// Serial Port service (SPP, UUID 0x1101) and sends its client the NMEA file of NmeaReplay (system
// property standin.nmea) in real time, one client at a time. The phone is the emulated device of
// every other thread. standin.DevicesInit starts it.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;

public final class BluetoothGps implements Runnable {
    static final String ADDRESS = "0B1000000100";
    static final String SPP_URL = "btspp://localhost:0000110100001000800000805F9B34FB;name=NMEA";

    private static Thread device;

    private final CountDownLatch ready = new CountDownLatch(1);
    private IOException failure;

    /** Starts the emulated Bluetooth with the phone and this GPS on it, unless it runs. */
    public static synchronized void start() throws IOException {
        if (device != null) {
            return;
        }
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "0"); // the air simulator in this JVM
        System.setProperty("bluecove.emulator.properties", "/standin/bluecove.emulator.properties");
        // the phone: the stack of every thread that does not choose one
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        BluetoothGps gps = new BluetoothGps();
        device = new Thread(gps, "stand-in Bluetooth GPS");
        device.setDaemon(true);
        device.start();
        try {
            gps.ready.await();
        } catch (InterruptedException e) {
            throw new IOException("interrupted while the stand-in Bluetooth GPS starts");
        }
        if (gps.failure != null) {
            throw gps.failure;
        }
    }

    /** On its own stack: offers SPP, then feeds each client that connects until it leaves. */
    public void run() {
        StreamConnectionNotifier service;
        try {
            BlueCoveImpl.useThreadLocalBluetoothStack();
            BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", ADDRESS);
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            service = (StreamConnectionNotifier) MicroeditionConnector.open(SPP_URL);
        } catch (IOException e) {
            failure = e;
            return;
        } finally {
            ready.countDown();
        }
        while (true) {
            StreamConnection client;
            try {
                client = service.acceptAndOpen();
            } catch (IOException e) {
                return; // the emulated Bluetooth was shut down
            }
            try (OutputStream out = client.openOutputStream()) {
                // Each client gets a new replay from the first epoch of the file, not the position
                // of the track at that moment as a real receiver would give.
                NmeaStream.sendTo(out);
            } catch (IOException e) {
                // the client left; wait for the next one
            }
            try {
                client.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }
}
