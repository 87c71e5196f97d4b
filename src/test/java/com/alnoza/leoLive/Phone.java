package com.alnoza.leoLive;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;

import standin.DevicesInit;
import standin.TrackingServer;

/**
 * The phone of the tests: MicroEmulator's headless host with memory RMS and the JSR-75 file roots,
 * running the MIDlet from the GpsTrackLive.jad of the project, built by its own constructor once
 * per test JVM.
 */
public final class Phone {

	/** The screen the MIDlet showed first, once its constructor had run. */
	public static Displayable firstScreen;

	/**
	 * Starts the emulator only on the first call; later calls return the running MIDlet, so all
	 * tests in the JVM share one instance and its state. Being synchronized, two classes starting
	 * at once still launch it only once.
	 */
	public static synchronized GpsTrackLive start() {
		if (GpsTrackLive.getInstance() == null) {
			Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
					"--propertiesjad", "GpsTrackLive.jad", "com.alnoza.leoLive.GpsTrackLive" });
			try {
				// Polls up to ten seconds (100 × 100 ms) for the first screen. On timeout or
				// interrupt, firstScreen stays null rather than failing here.
				for (int i = 0; i < 100 && current() == null; i++)
					Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			firstScreen = current();
		}
		return GpsTrackLive.getInstance();
	}

	private static TrackingServer server;

	/** The stand-in tracking server on the JAD's ports (data in target/test-server), started once per JVM. */
	public static synchronized TrackingServer server() throws IOException {
		// Starts lazily, once; later calls return the same server and whatever points and events
		// it has gathered so far.
		if (server == null)
			server = TrackingServer.start(new File("target/test-server"), 18997, 18080);
		return server;
	}

	public static Displayable current() {
		return Display.getDisplay(GpsTrackLive.getInstance()).getCurrent();
	}

	/** Waits up to ten seconds for the screen to become one of type. */
	public static Displayable waitFor(Class type) throws InterruptedException {
		// Returns the current screen even when it never became one of type, so callers must check
		// with instanceof.
		for (int i = 0; i < 100 && !type.isInstance(current()); i++)
			Thread.sleep(100);
		return current();
	}

	/** Starts the stand-in GPS devices (each once per JVM), as "--impl standin.DevicesInit" does. */
	public static void devices() {
		new DevicesInit().registerImplementation(null);
	}

	/** Presses the command labelled label on the current screen, as its soft key does. */
	public static void press(String label) {
		DisplayAccess access = MIDletBridge.getMIDletAccess(GpsTrackLive.getInstance()).getDisplayAccess();
		Vector commands = access.getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			// Compares labels exactly and presses only the first match, which is sent to the
			// screen shown at that moment.
			if (c.getLabel().equals(label)) {
				access.commandAction(c, access.getCurrent());
				return;
			}
		}
		// Names the screen in the message so that a wrong screen shows up in the failure.
		throw new AssertionError("no command " + label + " on " + access.getCurrent());
	}

	/** Presses the phone's fire key, which picks the selected line of a list. */
	public static void fire() {
		MIDletBridge.getMIDletAccess(GpsTrackLive.getInstance()).getDisplayAccess()
				.keyPressed(DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.FIRE));
	}
}
