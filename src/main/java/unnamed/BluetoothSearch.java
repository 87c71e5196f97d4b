package unnamed;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * JSR-82 search for a Bluetooth GPS. A device inquiry fills a DeviceList; the device the user
 * selects (gpsSelectCommand, passed on to the owner) is searched for the wanted services, and when
 * that search ends the owner gets okCommand, with getSelectedDevice() and getSelectedService() set
 * (the service stays null when the device offers none of them). noGpsCommand is passed on too.
 */
public final class BluetoothSearch implements CommandListener, DiscoveryListener {

	public static final Command gpsSelectCommand = new Command("Select", Command.ITEM, 1);
	public static final Command noGpsCommand = new Command("Cancel", Command.BACK, 2);
	/** Not on the list: sent to the owner when the service search of the selected device ends. */
	public static final Command okCommand = new Command("OK", Command.OK, 1);
	private static final Command searchCommand = new Command("Search again", Command.SCREEN, 3);

	/**
	 * Static, so the choice outlives this search object and owners read it without a reference;
	 * startSearch clears it.
	 */
	private static RemoteDevice selectedDevice;
	private static ServiceRecord selectedService;

	private final Display display;
	private final CommandListener owner;
	private final DeviceList list;
	private DiscoveryAgent agent;
	private int accessCode;
	private UUID[] uuids;
	/**
	 * True from an accepted startInquiry until inquiryCompleted or cancel; cancel calls
	 * cancelInquiry only while it is set.
	 */
	private boolean inquiring = false;
	/** The transaction of the running service search, -1 when none runs. */
	private int searchId = -1;

	public BluetoothSearch(MIDlet midlet, CommandListener owner) {
		this.display = Display.getDisplay(midlet);
		this.owner = owner;
		list = new DeviceList("Bluetooth GPS");
		list.setSelectCommand(gpsSelectCommand);
		list.addCommand(noGpsCommand);
		list.addCommand(searchCommand);
		list.setCommandListener(this);
	}

	public static RemoteDevice getSelectedDevice() {
		return selectedDevice;
	}

	public static ServiceRecord getSelectedService() {
		return selectedService;
	}

	public final Displayable getList() {
		return list;
	}

	/** Stops a search in progress, forgets the last choice, empties the list and gets the local device's discovery agent. */
	public final void startSearch() {
		cancel();
		selectedDevice = null;
		selectedService = null;
		list.deleteAll();
		try {
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		} catch (BluetoothStateException e) {
			agent = null;
			list.addLine("[Bluetooth not available: " + e.getMessage() + "]");
		}
	}

	/**
	 * Starts the inquiry with accessCode (DiscoveryAgent.GIAC or LIAC); the device selected from its
	 * results will be searched for uuids.
	 */
	public final void searchServices(int accessCode, UUID[] uuids) {
		this.accessCode = accessCode;
		this.uuids = uuids;
		// The access code and UUIDs are kept even without an agent, so searchCommand can retry
		// with them.
		if (agent == null)
			return;
		list.addLine("[Searching...]");
		try {
			// Whether the agent accepted the inquiry decides if cancel must stop it.
			inquiring = agent.startInquiry(accessCode, this);
		} catch (BluetoothStateException e) {
			list.addLine("[Search failed: " + e.getMessage() + "]");
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == gpsSelectCommand) {
			// An empty list gives index -1, which getDevice turns into null.
			RemoteDevice device = list.getDevice(list.getSelectedIndex());
			// status lines are not devices; one device is searched at a time
			if (device == null || searchId != -1)
				return;
			// searchId is -1 here, so this only stops an inquiry still running.
			cancel();
			selectedDevice = device;
			selectedService = null;
			// The owner hears of the selection first; the result follows later as okCommand.
			owner.commandAction(command, displayable);
			try {
				// held so that serviceSearchCompleted sees the transaction id
				synchronized (this) {
					// A null attribute set asks for the default attributes only.
					searchId = agent.searchServices(null, uuids, device, this);
				}
			} catch (BluetoothStateException e) {
				list.addLine("[" + e.getMessage() + "]");
				// A search that could not start still ends in okCommand, with no service, so the
				// owner gets its ending.
				owner.commandAction(okCommand, list);
			}
		} else if (command == searchCommand) {
			startSearch();
			// Repeats the inquiry with the access code and UUIDs of the last searchServices call.
			searchServices(accessCode, uuids);
		} else if (command == noGpsCommand) {
			cancel();
			owner.commandAction(command, displayable);
		}
	}

	private void cancel() {
		if (agent == null)
			return;
		if (inquiring) {
			inquiring = false;
			agent.cancelInquiry(this);
		}
		int id;
		// cleared first, so the search's end is not passed on
		synchronized (this) {
			id = searchId;
			searchId = -1;
		}
		if (id != -1)
			agent.cancelServiceSearch(id);
	}

	public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
		String name = null;
		try {
			name = device.getFriendlyName(false);
		} catch (IOException e) {
		}
		list.addDevice(device, (name == null || name.length() == 0) ? device.getBluetoothAddress() : name);
	}

	public void inquiryCompleted(int discType) {
		inquiring = false;
		// A cancelled inquiry adds no line.
		if (discType == INQUIRY_COMPLETED)
			list.addLine("[Search done]");
		else if (discType == INQUIRY_ERROR)
			list.addLine("[Search failed]");
	}

	/** The first record found is the service used. */
	public void servicesDiscovered(int transID, ServiceRecord[] records) {
		// Results may come in several calls; only the first record of the first non-empty call is
		// kept.
		if (selectedService == null && records.length > 0)
			selectedService = records[0];
	}

	/** Ends in the owner, on the display's thread, unless the search was cancelled. */
	public synchronized void serviceSearchCompleted(int transID, int respCode) {
		// A cancelled or stale transaction: cancel already set searchId to -1, so nothing reaches
		// the owner.
		if (transID != searchId)
			return;
		searchId = -1;
		// Hands the owner call over to the display's thread, away from the Bluetooth callback
		// thread.
		display.callSerially(new Runnable() {
			public void run() {
				owner.commandAction(okCommand, list);
			}
		});
	}
}
