package com.alnoza.leoLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MainScreen;

public class StartTest {

	@Test
	public void startsToTheMainMenu() throws Exception {
		Phone.start();
		// firstScreen is caught only by whichever test started the phone in this JVM.
		assertTrue(Phone.firstScreen instanceof MainScreen);
		// the JAD points the client at this machine
		assertEquals("127.0.0.1", GpsTrackLive.getSettings().getServerAddress());
		assertEquals(18997, GpsTrackLive.getSettings().getServerPort());
	}
}
