package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsTrackLive;

import java.util.TimerTask;

/**
 * Polls the "@@op=ip#" request of a ServerIpForm once a second. A "0:address" reply becomes the
 * live server address; after ipLookupLimit polls without a reply it gives up.
 */
public final class ServerIpTask extends TimerTask {
	private ServerIpForm form;

	public ServerIpTask(ServerIpForm form) {
		this.form = form;
	}

	public final void run() {
		int count = ServerIpForm.getPollCount(form) + 1;
		ServerIpForm.setPollCount(form, count);
		TcpRequest request = ServerIpForm.getRequest(form);
		if (request.isFinished()) {
			ServerIpForm.getTimer(form).cancel();
			// Trimmed so surrounding whitespace or a newline is not stored with the address.
			String ip = request.getResponse().trim();
			// An empty address is a failure even with code 0.
			if (request.getResponseCode() == 0 && ip.length() > 0) {
				Settings settings = ServerIpForm.getSettings(form);
				// Only the primary server changes, and it is saved at once.
				settings.primaryServer = ip;
				settings.save();
				GpsTrackLive.log((byte) 4, "Server IP set to " + ip);
				GpsTrackLive.showAlert("Server IP is now " + ip, 0,
						GpsTrackLive.getMainScreen());
			} else {
				GpsTrackLive.showAlert("Could not get the server IP (error "
						+ request.getResponseCode() + ")", 3,
						GpsTrackLive.getMainScreen());
			}
		} else if (count > ServerIpForm.getLimit(form)) {
			// Polls must exceed the limit: with 20 the task gives up on poll 21.
			ServerIpForm.getTimer(form).cancel();
			GpsTrackLive.showAlert("The server did not answer, giving up", 3,
					GpsTrackLive.getMainScreen());
		}
	}
}
