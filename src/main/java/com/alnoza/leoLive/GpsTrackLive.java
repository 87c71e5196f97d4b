/*
 * Starts the MIDlet: the constructor creates one instance of each service and screen, keeps them
 * in static fields and hands them out through static getters, so other classes need no reference
 * to this object. It then schedules a one-second refresh task, opens the log and picks the first
 * screen. That screen is an error form if the log cannot open, an alert leading to an end-of-track
 * form if the saved settings show an unfinished track, and the main screen otherwise. Screen
 * changes go through setScreen and the alert helpers, which also record currentScreen, the screen
 * that nextScreen cycles from. destroyApp, exit and restart stop the background workers, and the
 * rest are capability probes and text formatters.
 */
package com.alnoza.leoLive;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.FieldElement;
import unnamed.EndTrackForm;
import unnamed.CompassCanvas;
import unnamed.InputValidator;
import unnamed.LockScreen;
import unnamed.MainScreen;
import unnamed.MessageForm;
import unnamed.OptionsForm;
import unnamed.PacketBuilder;
import unnamed.PositionPoller;
import unnamed.StatusForm;
import unnamed.GpsScreen;

public class GpsTrackLive extends MIDlet {

	/**
	 * Set by the constructor and cleared by exit; getInstance returns null after exit.
	 */
	private static GpsTrackLive instance;
	private static Settings settings;
	private static Display display;

	public static GpsReader gpsTracker;
	public static TrackSender trackSender;
	private static PositionTracker positionTracker;
	/**
	 * Stays null until the first sendSms call creates it, which is why destroyApp checks it before
	 * closing.
	 */
	private static SmsManager smsManager = null;

	// various screens
	private static MainScreen mainScreen;
	private static GpsScreen trackForm;
	private static OptionsForm optionsScreen;
	private static StatusForm statusScreen;
	private static CompassCanvas infoScreen;
	private static LockScreen lockScreen;

	public static int nextCommandType = Command.STOP;
	public static int optionsCommandType = Command.SCREEN;

	// set by Settings from the platform and the tracking switch
	public static boolean sonyDevice = false;
	public static boolean sxg75Device = false;
	public static int trackingState;
	public static int trackingSubState;

	public static boolean paused = false;
	public static boolean stopped = false;

	private static Timer timer;
	public static LogViewer logViewer;

	/**
	 * The screen that nextScreen cycles from and that log alerts and showTimedAlert return to.
	 * setScreen, showError and showAlert update it; showPrompt and direct display.setCurrent calls
	 * do not.
	 */
	private static Displayable currentScreen;

	public static MidpLogger log;

	public static PositionPoller positionPoller;
	public static Calendar calendar;
	/**
	 * The ordered cycle of screens used by nextScreen, rebuilt by buildScreenList.
	 */
	private static Vector screens = new Vector();

	public GpsTrackLive() {
		super();
		instance = this;
		// Shared by formatDateTime and nowTimestamp, which each set its time before reading any
		// field.
		calendar = Calendar.getInstance();
		TimeZone ourZone = TimeZone.getDefault();
		calendar.setTimeZone(ourZone);

		display = Display.getDisplay(this);
		settings = new Settings();
		gpsTracker = new GpsReader();
		trackSender = new TrackSender();
		positionTracker = new PositionTracker();

		mainScreen = new MainScreen();
		trackForm = new GpsScreen();
		optionsScreen = new OptionsForm();
		infoScreen = new CompassCanvas();
		statusScreen = new StatusForm();
		lockScreen = new LockScreen();

		// Needs settings and every screen to exist already, because it reads displayFlags and adds
		// the screen references.
		buildScreenList();

		timer = new Timer();
		// create a task to be run every second
		positionPoller = new PositionPoller();
		// The task starts after a 1 ms delay and repeats every 1000 ms. It is scheduled before the
		// log is opened, so it keeps running even when the constructor returns early below.
		timer.schedule(new ScreenRefreshTask(this), 1, 1000);

		// If the log cannot be opened the constructor returns early, leaving an error form on
		// screen and log null; nothing is logged then.
		try {
			log = new MidpLogger(false);
		} catch (Exception e) {
			MessageForm errForm = new MessageForm("Error", "Error Opening log file\nCheck if Phone memory is full\n\nIn that case try to:\n1. Free up some memory by deleting photos or mp3 on your phone\n2. Delete some or all of your tracks\n3. Uninstall and reinstall GpsTrackLive", mainScreen);
			// Shown directly rather than through setScreen, so currentScreen stays null;
			// nextScreen then yields the first list entry, because indexOf(null) is -1.
			display.setCurrent(errForm);
			return;
		}

		// Check if we had a previously open track that did not terminate
		// properly
		if (settings.trackSessionId != 0 && settings.trackOpen) {
			// The saved session id and sequence are put back into PacketBuilder before the
			// end-of-track form appears.
			PacketBuilder.setSessionId(settings.trackSessionId);
			PacketBuilder.sequence = settings.lastSequence;
			// The time since the last saved timestamp, in seconds. For example, a current time of
			// 1,000,000 s and a lastTimestamp of 996,400 give 3600.
			int duration = (int) (System.currentTimeMillis() / 1000) - settings.lastTimestamp;
			String msg = "Your previous track was ended abnormally before " + InputValidator.formatDuration(duration) + " (h:m:s). You have not send the END of TRACK signal for your previous track. Press OK to send the END SIGNAL for this track in the next screen";
			// A delay of 0 keeps the alert up until it is dismissed, and then EndTrackForm is
			// shown. The return skips setScreen(mainScreen), so the alert is not replaced.
			showAlert(msg, 0, new EndTrackForm(mainScreen));
			return;
		}

		// this will set the screen to the mainScreen reference
		setScreen(mainScreen);
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	/**
	 * Stops the refresh timer, the track sender, the GPS reader and the poller. The SMS manager
	 * and the log are closed only if they were ever created.
	 */
	public void destroyApp(boolean unconditional) {
		timer.cancel(); // the screen refresh
		trackSender.stop();
		gpsTracker.shutdown();
		positionPoller.stop();
		if (smsManager != null)
			smsManager.close();

		if (log != null)
			log.close();
	}

	/**
	 * Runs the normal teardown and then tells the platform the MIDlet is finished; after this,
	 * getInstance returns null.
	 */
	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public static void reconnectGps() {
		log((byte) 4, "GpsTrackLive: Will reconnect with GPS");
		gpsTracker.reconnect();
	}

	/**
	 * trackForm is always first, and bits 2, 4, 8 and 0x10 of displayFlags add the options,
	 * status, info and lock screens in that fixed order. For example, displayFlags 0x0A gives
	 * track, options, info. Call it again after the flags change.
	 */
	public static void buildScreenList() {
		screens.removeAllElements();
		screens.addElement(trackForm);
		if ((settings.displayFlags & 2) != 0)
			screens.addElement(optionsScreen);
		if ((settings.displayFlags & 4) != 0)
			screens.addElement(statusScreen);
		if ((settings.displayFlags & 8) != 0)
			screens.addElement(infoScreen);

		if ((settings.displayFlags & 0x10) != 0)
			screens.addElement(lockScreen);

	}

	/**
	 * Returns the entry after currentScreen and wraps to the first one after the last. A screen
	 * not in the list, such as mainScreen, gives indexOf -1, which is below size-1, so element 0
	 * is returned. With three screens and the current one at index 2, it returns index 0.
	 */
	public static Displayable nextScreen() {
		int i;
		if ((i = screens.indexOf(currentScreen)) < screens.size() - 1)
			return (Displayable) screens.elementAt(i + 1);
		else
			return (Displayable) screens.elementAt(0);
	}

	public static MainScreen getMainScreen() {
		return mainScreen;
	}

	public static GpsScreen getTrackScreen() {
		return trackForm;
	}

	/**
	 * Stops the sender, the GPS reader and the poller, but, unlike destroyApp, leaves the timer,
	 * the SMS manager and the log running.
	 */
	public static void restart() {
		trackSender.stop();
		gpsTracker.shutdown();
		positionPoller.stop();
		setScreen(mainScreen);
	}

	/**
	 * Writes nothing while the log level is 0 or the log failed to open. Messages at level 3 or
	 * lower also pop an untimed alert when alerts are enabled, which returns to currentScreen.
	 */
	public static void log(byte level, String msg) {
		if (settings.getLogLevel() > 0 && log != null) {
			log.log(nowTimestamp() + ": " + msg, level);
			if (settings.isAlertsEnabled() && level <= 3)
				showAlert(msg, 0, currentScreen);
		}
	}

	/**
	 * Does not update currentScreen, so it still names the screen that was showing before the
	 * prompt.
	 */
	public static void showPrompt(String title, String message,
			Displayable nextScreen) {
		MessageForm prompt = new MessageForm(title, message,
				nextScreen);
		display.setCurrent(prompt);
	}

	/**
	 * Updates the display and currentScreen together, keeping nextScreen and the alert helpers in
	 * step.
	 */
	public static void setScreen(Displayable screen) {
		display.setCurrent(screen);
		currentScreen = screen;
	}

	/**
	 * The alert never times out, and nextScreen becomes currentScreen at once, even though it is
	 * shown only after the alert is dismissed.
	 */
	public static void showError(Exception exc, Displayable nextScreen) {
		Alert alert = new Alert("Error", "Exception: " + exc.getClass().getName()
				+ " " + exc.getMessage(), null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, nextScreen);
		currentScreen = nextScreen;
	}

	/**
	 * The delay is in seconds, so 5 becomes 5000 ms, and 0 means the alert stays until it is
	 * dismissed.
	 */
	public static void showAlert(String msg, int delay, Displayable nextScreen) {
		Alert alert = new Alert("GPS Track");
		if (delay == 0)
			alert.setTimeout(Alert.FOREVER);
		else
			alert.setTimeout(delay * 1000);
		alert.setType(AlertType.INFO);
		alert.setString(msg);
		display.setCurrent(alert, nextScreen);
		currentScreen = nextScreen;
	}

	public static void showTimedAlert(String msg, int delay) {
		showAlert(msg, delay, currentScreen);
	}

	public static void showInfo(String msg, Displayable nextScreen) {
		showAlert(msg, 0, nextScreen);
	}

	public static GpsTrackLive getInstance() {
		return instance;
	}

	public static Settings getSettings() {
		return settings;
	}

	public static GpsReader getGpsTracker() {
		return gpsTracker;
	}

	public static TrackSender getTrackSender() {
		return trackSender;
	}

	public static String getPlatform() {
		String platform = System.getProperty("microedition.platform");
		if (platform == null)
			platform = "J2ME Unknown";
		return platform;
	}

	public static PositionTracker getPositionTracker() {
		return positionTracker;
	}

	/**
	 * Any non-null version property counts as support.
	 */
	public static boolean supportsFileConnection() {
		if (System.getProperty("microedition.io.file.FileConnection.version") != null)
			return true;
		else
			return false;
	}

	public static boolean supportsCommPorts() {
		if (System.getProperty("microedition.commports") != null)
			return true;
		else
			return false;
	}

	/**
	 * Searches the profile list case-insensitively: "MIDP-2.0" matches, "MIDP-1.0" does not, and a
	 * missing property gives false.
	 */
	public static boolean supportsMidp2() {
		String profiles;
		if ((profiles = System.getProperty("microedition.profiles")) == null)
			return false;
		else if (profiles.toLowerCase().indexOf("midp-2") == -1)
			return false;
		else
			return true;
	}

	/**
	 * Probes by loading the class by name, so the optional API is never referenced directly.
	 */
	public static boolean supportsBluetooth() {
		try {
			Class.forName("javax.bluetooth.LocalDevice");
		} catch (ClassNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * A missing or empty version property both count as no support.
	 */
	public static boolean supportsLocation() {
		String lv;
		if ((lv = System.getProperty("microedition.location.version")) == null
				|| lv.equals(""))
			return false;
		else
			return true;
	}

	public static boolean supportsSms() {
		try {
			Class.forName("javax.wireless.messaging.TextMessage");
		} catch (ClassNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Writes the sign, then the whole part, then one digit per pass: each pass scales the
	 * remaining fraction by 10 and appends its integer part. With decimals 2 there are two passes;
	 * with 0, no point is written.
	 */
	public static String formatDecimal(FieldElement value, int decimals) {
		int i;
		StringBuffer sb = new StringBuffer();
		// the sign first, so that -0.5 does not print as 0.50
		if (value.lessThan(0L)) {
			sb.append('-');
			value = FieldElement.abs(value);
		}
		sb.append(FieldElement.integerPart(value).toLong());
		if (decimals > 0) {
			sb.append('.');
			value = FieldElement.fractionPart(value);
			for (i = 0; i < decimals; i++) {
				value = FieldElement.absFraction(value).multiply(10);
				sb.append(FieldElement.integerPart(value).toLong());
			}
		}

		return sb.toString();
	}

	/**
	 * The month gets +1 because Calendar months count from 0; the output is year-MM-dd HH:mm,
	 * without seconds.
	 */
	public static String formatDateTime(long timeMillis) {
		Date dt = new Date(timeMillis);
		calendar.setTime(dt);
		return "" + calendar.get(Calendar.YEAR) + "-"
				+ pad2(calendar.get(Calendar.MONTH) + 1) + "-"
				+ pad2(calendar.get(Calendar.DAY_OF_MONTH)) + " "
				+ pad2(calendar.get(Calendar.HOUR_OF_DAY)) + ":"
				+ pad2(calendar.get(Calendar.MINUTE));
	}

	/**
	 * Adds a leading zero only below 10, so 7 gives "07" and 12 gives "12".
	 */
	public static String pad2(int val) {
		return (val < 10 ? "0" : "") + Integer.toString(val);
	}

	public static String nowDateTime() {
		return formatDateTime(System.currentTimeMillis());
	}

	/**
	 * Like formatDateTime, but with a two-digit year taken from characters 2 and 3 of the
	 * four-digit year, and with seconds added.
	 */
	public static String nowTimestamp() {
		long timeMillis = System.currentTimeMillis();
		Date dt = new Date(timeMillis);
		calendar.setTime(dt);
		String year = Integer.toString(calendar.get(Calendar.YEAR)).substring(
				2, 4);
		return year + "-" + pad2(calendar.get(Calendar.MONTH) + 1) + "-"
				+ pad2(calendar.get(Calendar.DAY_OF_MONTH)) + " "
				+ pad2(calendar.get(Calendar.HOUR_OF_DAY)) + ":"
				+ pad2(calendar.get(Calendar.MINUTE)) + ":"
				+ pad2(calendar.get(Calendar.SECOND));
	}

	/**
	 * The manager is created once and reused; if its connection failed to open, it refuses the
	 * messages.
	 */
	public static boolean sendSms(String to, String msg) {
		if (supportsSms()) {
			if (smsManager == null)
				smsManager = new SmsManager();
			if (smsManager != null) {
				// Returns the result of queueSms, which is false when SMS is inactive or the
				// worker is not yet waiting.
				return smsManager.queueSms(to, msg);
			} else {
				log((byte) 4, "GpsTrackLive.sendSMS: Could not init SMSmanager");
				return false;
			}
		} else {
			log((byte) 4, "GpsTrackLive.sendSMS: SMS Api is NOT supported");
			return false;
		}
	}

	static OptionsForm getOptions() {
		return optionsScreen;
	}

	static CompassCanvas getInfoScreen() {
		return infoScreen;
	}

	static GpsScreen getTrackForm() {
		return trackForm;
	}

	static StatusForm getStatusScreen() {
		return statusScreen;
	}

	static LockScreen getLockScreen() {
		return lockScreen;
	}
}
