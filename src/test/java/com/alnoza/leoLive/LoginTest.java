package com.alnoza.leoLive;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.InputValidator;
import unnamed.LoginForm;

public class LoginTest extends SettingsKeptTest {

	/** A server whose connections the system accepts and nobody answers. */
	static ServerSocket silent() throws Exception {
		// Port 0 lets the system pick a free port, and the socket is bound to loopback only. Up to
		// 5 connections complete in the backlog without being accepted, so a client connects and
		// then waits with no reply.
		return new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
	}

	/**
	 * Items 1 and 2 of the form are the user name and password fields. They are filled before the
	 * form is shown.
	 */
	private LoginForm form(String user, String pass) throws InterruptedException {
		LoginForm form = new LoginForm(GpsTrackLive.getMainScreen());
		((TextField) form.get(1)).setString(user);
		((TextField) form.get(2)).setString(pass);
		show(form);
		return form;
	}

	@Test
	public void loginOverTheSocketStoresTheUserIdAndLogoutClearsIt() throws Exception {
		settings.setUserId(0);
		LoginForm form = form("demo", "demo");
		assertTrue((((TextField) form.get(2)).getConstraints() & TextField.PASSWORD) != 0);
		Phone.press("Login");
		assertEquals("Login successful, your userID is 1001", alert());
		// A fresh Settings object is checked alongside the form text, so the id is proven to be
		// stored and not only held by the form.
		assertEquals(1001, new Settings().getUserId());
		assertEquals("You are logged in with userID:1001", ((StringItem) form.get(0)).getText());
		show(new LoginForm(GpsTrackLive.getMainScreen()));
		Phone.press("Logout");
		assertEquals("UserID has been reset", alert());
		assertEquals(0, new Settings().getUserId());
		// Logout resets only the id. The user name stays.
		assertEquals("demo", new Settings().getUserName());
	}

	@Test
	public void aWrongPasswordOverHttpIsRefused() throws Exception {
		settings.sendMode = 2;
		settings.setUserId(0);
		form("demo", "nodemo");
		Phone.press("Login");
		assertEquals("Login failed: Wrong password for demo\nCheck your username and password", alert());
		assertEquals(0, settings.getUserId());
	}

	@Test
	public void anAmpersandInThePasswordIsSentAsPartOfIt() throws Exception {
		Path users = Phone.server().dataDir().toPath().resolve("users.txt");
		// The user line is appended only when it is missing, so reruns against the same server
		// data do not add it twice.
		if (!Files.readAllLines(users).contains("amp a&b 1002"))
			Files.write(users, "amp a&b 1002\n".getBytes(), StandardOpenOption.APPEND);
		for (int mode = 1; mode <= 2; mode++) {
			settings.sendMode = mode; // the socket request, then client.php
			settings.setUserId(0);
			form("amp", "a&b");
			Phone.press("Login");
			assertEquals("Login successful, your userID is 1002", alert());
		}
	}

	@Test
	public void anHttpErrorEndsTheLoginWithItsStatus() throws Exception {
		ServerSocket failing = silent();
		try {
			// Accepts one connection, reads up to 1000 bytes of the request and answers with
			// status 500 and an empty body. Any failure in this thread is ignored.
			new Thread(() -> {
				try (Socket s = failing.accept()) {
					s.getInputStream().read(new byte[1000]);
					s.getOutputStream().write("HTTP/1.0 500 Broken\r\nContent-Length: 0\r\n\r\n".getBytes());
				} catch (Exception e) {
				}
			}).start();
			settings.sendMode = 2;
			settings.website = "127.0.0.1:" + failing.getLocalPort();
			// A short timeout bounds the wait if no answer arrives.
			settings.loginTimeout = 3;
			form("demo", "demo");
			Phone.press("Login");
			assertEquals("Login failed: error 500\nCheck your username and password", alert());
		} finally {
			failing.close();
		}
	}

	@Test
	public void aServerThatDoesNotAnswerTimesOutAndCancelStopsThePoll() throws Exception {
		ServerSocket silent = silent();
		try {
			settings.primaryServer = "127.0.0.1:" + silent.getLocalPort();
			// 3 s: the timer of an alert from before has run out when this alert comes
			settings.loginTimeout = 3;
			LoginForm form = form("demo", "demo");
			Phone.press("Login");
			assertEquals("Login timed out, the server did not answer", alert());
			show(form);
			Phone.press("Login");
			Thread.sleep(500); // the poll is on
			Phone.press("Cancel");
			assertEquals("Action Canceled", alert());
			Thread.sleep(3300); // past the alert's 3 s and the login timeout
			// After the cancel, no late timeout alert replaces the form.
			assertSame(form, Phone.current());
		} finally {
			silent.close();
		}
	}

	@Test
	public void aBadCharacterIsRefusedAndNothingStored() throws Exception {
		// Letters, digits, the underscore, spaces and the listed punctuation pass. The empty
		// string fails.
		assertTrue(InputValidator.isValid("Demo_1 (a),b.c/d&e@f"));
		assertFalse(InputValidator.isValid(""));
		settings.setUserName("demo");
		settings.save();
		// The "!" makes Save refuse, and the stored user name keeps "demo".
		form("demo!", "demo");
		Phone.press("Save");
		assertTrue(alert().startsWith("Please enter username,"));
		assertEquals("demo", new Settings().getUserName());
	}
}
