/*
 * Picks a Bluetooth GPS receiver. The constructor starts device discovery through BluetoothSearch,
 * getDisplay asks it for serial-port services and returns its list screen, and commandAction
 * reacts to that list's commands. The chosen device and service are read from BluetoothSearch's
 * static state. A usable choice is saved as a name, a connection URL and GPS source 1 before the
 * app moves on to TrackStartForm.
 */
package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsTrackLive;
import com.alnoza.leoLive.TrackStartForm;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class BluetoothGpsPicker implements CommandListener {

	private Displayable previous;
	private BluetoothSearch deviceList;

	public BluetoothGpsPicker(Displayable previous) {
		this.previous = previous;
		deviceList = new BluetoothSearch(GpsTrackLive.getInstance(), this);
		deviceList.startSearch();
	}

	public final Displayable getDisplay() {
		// find devices that have serial port service
		deviceList.searchServices(DiscoveryAgent.GIAC, new UUID[] { new UUID(0x1101) });
		return deviceList.getList();
	}

	public final void commandAction(Command command, Displayable displayable) {
		Settings settings = GpsTrackLive.getSettings();

		if (command.equals(BluetoothSearch.gpsSelectCommand)) {
			((DeviceList) deviceList.getList()).addLine("[GPS SELECTED...]");
		} else if (command.equals(BluetoothSearch.noGpsCommand)) {
			// With no saved device name the GPS source is reset to 0; with a saved one, the
			// earlier choice stays untouched.
			if (settings.getBtName() == null) {
				settings.setGpsSource(0);
				settings.save();
			}
			GpsTrackLive.showAlert("No GPS was selected", 2,
					previous);
		} else if (command.equals(BluetoothSearch.okCommand)) {
			RemoteDevice dev = BluetoothSearch.getSelectedDevice();
			ServiceRecord rec = BluetoothSearch.getSelectedService();
			// A device without a matching service gives no record, so the list is cleared and the
			// user stays on it to search again.
			if (rec == null) {
				GpsTrackLive.showAlert(
						"This Device is not a GPS ?, Please search again",
						0, deviceList.getList());
				((DeviceList) deviceList.getList()).deleteAll();
				return;
			}
			String gpsUrl = rec.getConnectionURL(
					ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			String gpsName = null;
			try {
				// Passing false asks for the cached name without contacting the device; any
				// failure leaves the name null and takes the reset branch below.
				gpsName = dev.getFriendlyName(false);
			} catch (Exception e) {
			}
			if (gpsName == null) {
				settings.setGpsSource(0);
				settings.save();
				GpsTrackLive.showAlert("No GPS was selected", 2,
						previous);
			} else {
				settings.setBtName(gpsName);
				settings.setBtAddress(gpsUrl);
				settings.setGpsSource(1);
				settings.save();

				GpsTrackLive.setScreen(new TrackStartForm(previous));
			}
		}

	}

}
