package unnamed;

import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.List;

/**
 * The list of a BluetoothSearch: one line per device found, and status lines in brackets between
 * them.
 */
public final class DeviceList extends List {

	/** Per line: its RemoteDevice, or its text for a status line. */
	private final Vector lines = new Vector();

	public DeviceList(String title) {
		super(title, List.IMPLICIT);
	}

	/**
	 * The List and lines grow together, so a List index is also an index into lines.
	 */
	public final synchronized void addLine(String text) {
		append(text, null);
		lines.addElement(text);
	}

	public final synchronized void addDevice(RemoteDevice device, String name) {
		append(name, null);
		lines.addElement(device);
	}

	/** The device on line index, or null for a status line or no line. */
	public final synchronized RemoteDevice getDevice(int index) {
		if (index < 0 || index >= lines.size())
			return null;
		Object line = lines.elementAt(index);
		return (line instanceof RemoteDevice) ? (RemoteDevice) line : null;
	}

	/**
	 * Both are cleared together; clearing one alone would shift devices against their lines.
	 */
	public final synchronized void deleteAll() {
		super.deleteAll();
		lines.removeAllElements();
	}
}
