package com.alnoza.leoLive;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * The phone of the tests: MicroEmulator's headless host with memory RMS and the JSR-75 file roots,
 * running the MIDlet from the GpsTrackLive.jad of the project, built by its own constructor once
 * per test JVM.
 */
public final class Phone {

	public static synchronized GpsTrackLive start() {
		if (GpsTrackLive.getInstance() == null)
			Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
					"--propertiesjad", "GpsTrackLive.jad", "com.alnoza.leoLive.GpsTrackLive" });
		return GpsTrackLive.getInstance();
	}

	public static Displayable current() {
		return Display.getDisplay(GpsTrackLive.getInstance()).getCurrent();
	}

	/** Waits up to ten seconds for the screen to become one of type. */
	public static Displayable waitFor(Class type) throws InterruptedException {
		for (int i = 0; i < 100 && !type.isInstance(current()); i++)
			Thread.sleep(100);
		return current();
	}
}
