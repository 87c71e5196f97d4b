package com.alnoza.leoLive;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.*;

public class SettingsTest extends SettingsKeptTest {

	/**
	 * OK returns to the options list. Waiting for it keeps the next pick from acting on the
	 * closing form.
	 */
	private static void ok() throws InterruptedException {
		Phone.press("OK");
		Phone.waitFor(OptionsForm.class);
	}

	/**
	 * item is the form's item index; index is the line within that ChoiceGroup.
	 */
	private static void choose(Form form, int item, int index, boolean selected) {
		((ChoiceGroup) form.get(item)).setSelectedIndex(index, selected);
	}

	/** GpsScreen's Options, each settings form with OK, back to the track screen; a new Settings reads them. */
	@Test
	public void theSettingsFormsFromTheTrackScreenStoreTheirOptions() throws Exception {
		show(GpsTrackLive.getTrackScreen());
		Phone.press("Options");
		Phone.waitFor(OptionsForm.class);
		Form form = (Form) pick(0, DisplaySettingsForm.class);
		choose(form, 0, 1, true); // U.S.
		choose(form, 1, 1, false); // no Debug screen
		ok();
		form = (Form) pick(1, LogSettingsForm.class);
		choose(form, 0, 4, true); // DEBUG
		choose(form, 1, 0, true); // log NMEA
		ok();
		form = (Form) pick(2, AdvancedOptionsForm.class);
		choose(form, 1, 1, true); // TCP
		choose(form, 2, 0, true); // bottom margin
		choose(form, 2, 3, true); // menu order
		ok();
		form = (Form) pick(3, SubmitToLeonardoForm.class);
		choose(form, 1, 2, true); // XcDHV
		((TextField) form.get(2)).setString("pilot");
		choose(form, 4, 1, true); // 4 s
		ok();
		Phone.press("Back");
		assertTrue(Phone.waitFor(GpsScreen.class) instanceof GpsScreen);

		// A fresh Settings reads the stores, so these checks test what was saved, not the running
		// object.
		Settings again = new Settings();
		assertEquals(1, again.units);
		assertEquals(0x1A, again.displayFlags);
		assertEquals(5, again.getLogLevel());
		assertTrue(again.logNmea);
		assertEquals(1, again.sendMode);
		assertEquals(30, again.bottomBarHeight);
		assertFalse(again.menuOrderNormal);
		assertEquals(Command.SCREEN, GpsTrackLive.nextCommandType); // Next's type from the next start
		assertEquals(5, again.getLeonardoServer());
		assertEquals("pilot", again.getUserName());
		assertEquals(4, again.uploadInterval);
	}

	@Test
	public void leonardoFormRefusesAnEmptyPassword() throws Exception {
		SubmitToLeonardoForm form = new SubmitToLeonardoForm(GpsTrackLive.getMainScreen());
		// Checks the field is a password field before emptying it.
		assertTrue((((TextField) form.get(3)).getConstraints() & TextField.PASSWORD) != 0);
		((TextField) form.get(3)).setString("");
		show(form);
		Phone.press("OK");
		assertEquals("Please enter a password.", alert());
		// After the refusal, the stored password is still the one the running Settings holds.
		assertEquals(settings.getUserPassword(), new Settings().getUserPassword());
	}

	/**
	 * MiscMenuForm's line 4 as FileChooser goes on once the root c/ is picked (FileChooser is left
	 * out: the JSR-75 roots list binds the roots of its first use for the whole test JVM).
	 */
	@Test
	public void theProgramPathIsStoredFromTheFolderBrowser() throws Exception {
		// The roots point at a temporary folder. finally resets them and deletes the folder even
		// when an assertion fails.
		File root = TracksTest.roots(Files.createTempDirectory("roots").toFile());
		try {
			show(new FileBrowserList(GpsTrackLive.getMainScreen(), "", 0, "file:///c/", null, new FileStore()));
			Phone.fire(); // [save]
			assertEquals("Program path was set successfully", alert());
			assertEquals("file:///c/", new Settings().storagePath);
		} finally {
			TracksTest.roots(null);
			TracksTest.delete(root);
		}
	}
}
