package com.alnoza.leoLive;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;

/** The base of the login, settings and misc tests: each puts back the Settings it found. */
public abstract class SettingsKeptTest {
	Settings settings;
	private Object[] kept;

	@Before
	public void keep() throws Exception {
		Phone.start();
		Phone.server();
		settings = GpsTrackLive.getSettings();
		// Snapshot is taken after start, so it holds the Settings of the running MIDlet.
		kept = fields(null);
	}

	/** Then waits for a timed alert to go, so that its timer cannot end an alert of the next test. */
	@After
	public void putBack() throws Exception {
		fields(kept);
		// An alert with timeout 0 or less, such as Alert.FOREVER, ends the wait at once. Only
		// timed ones are waited out.
		while (Phone.current() instanceof Alert && ((Alert) Phone.current()).getTimeout() > 0)
			Thread.sleep(100);
	}

	/** Copies the fields of the running Settings out (v null) or puts them back, into the stores too. */
	static Object[] fields(Object[] v) throws Exception {
		Settings s = GpsTrackLive.getSettings();
		Field[] f = Settings.class.getDeclaredFields();
		Object[] out = new Object[f.length];
		for (int i = 0; i < f.length; i++) {
			f[i].setAccessible(true);
			// Static fields are skipped both ways and leave null in out, so indexes stay aligned
			// with getDeclaredFields. This relies on it returning the same order on each call.
			if (!Modifier.isStatic(f[i].getModifiers()) && v == null)
				out[i] = f[i].get(s);
			else if (!Modifier.isStatic(f[i].getModifiers()))
				f[i].set(s, v[i]);
		}
		// Setting the fields changes memory only; these calls write the stores again and rebuild
		// the screens that depend on them.
		if (v != null) {
			s.save();
			s.saveSmsConf();
			s.setMenuOrderNormal(s.menuOrderNormal);
			s.setTracking(s.trackingEnabled);
			GpsTrackLive.buildScreenList();
		}
		return out;
	}

	/** Shows d and waits until the phone shows it. */
	static void show(Displayable d) throws InterruptedException {
		GpsTrackLive.setScreen(d);
		// Gives up silently after five seconds (100 × 50 ms).
		for (int i = 0; i < 100 && Phone.current() != d; i++)
			Thread.sleep(50);
	}

	/** The text of the next alert. */
	static String alert() throws InterruptedException {
		Displayable d = Phone.waitFor(Alert.class);
		// Returns a description instead of throwing, so assertEquals shows what was on screen.
		return d instanceof Alert ? ((Alert) d).getString() : "no alert but " + d;
	}

	/** Picks line i of the list on screen, as the fire key does, and waits for a screen of type. */
	static Object pick(int i, Class type) throws InterruptedException {
		((List) Phone.current()).setSelectedIndex(i, true);
		Phone.fire();
		return Phone.waitFor(type);
	}
}
