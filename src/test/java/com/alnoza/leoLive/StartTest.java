package com.alnoza.leoLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MainScreen;

public class StartTest {

	@Test
	public void startsToTheMainMenu() throws Exception {
		Phone.start();
		assertTrue(Phone.firstScreen instanceof MainScreen);
		// the JAD points the client at this machine
		assertEquals("127.0.0.1", GpsTrackLive.getSettings().getServerAddress());
		assertEquals(18997, GpsTrackLive.getSettings().getServerPort());
	}

	@Test
	public void aFormSettingIsReadBackByANewSettings() throws Exception {
		Phone.start();
		Settings settings = GpsTrackLive.getSettings();
		settings.units = 1;
		settings.displayFlags = 8;
		settings.setMenuOrderNormal(false);
		settings.save();
		Settings again = new Settings();
		assertEquals(1, again.units);
		assertEquals(8, again.displayFlags);
		assertEquals(1, GpsTrackLive.levelCeiling);
		settings.units = 0;
		settings.displayFlags = 0x1E;
		settings.setMenuOrderNormal(true);
		settings.save();
	}
}
