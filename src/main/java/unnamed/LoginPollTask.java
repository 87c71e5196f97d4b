package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsTrackLive;

import java.util.TimerTask;

/**
 * Polls the login request of a LoginProgressForm once a second. A "0:userId" reply stores the
 * user id and calls back; any other reply is a refused login; no reply within loginTimeout
 * seconds is a timeout. Each ends the poll with an alert back to the form's return screen.
 */
public final class LoginPollTask extends TimerTask {
    private LoginProgressForm form;

    public LoginPollTask(LoginProgressForm form) {
        this.form = form;
    }

    public final void run() {
        // Each tick is one second, and the timeout is compared against this count.
        int ticks = LoginProgressForm.getPollTicks(form) + 1;
        LoginProgressForm.setPollTicks(form, ticks);
        if (LoginProgressForm.isRequestDone(form)) {
            // Cancelled first so the reply is handled once and no later tick alerts again.
            LoginProgressForm.getPollTimer(form).cancel();
            int code = LoginProgressForm.getRequestCode(form);
            String text = LoginProgressForm.getRequestResult(form);
            // Stays 0 when the text is not a number, and 0 fails the check below, so such a reply
            // counts as refused.
            int userId = 0;
            try {
                userId = Integer.parseInt(text.trim());
            } catch (NumberFormatException e) {
                // not a user id: treated as a refused login below
            }
            if (code == 0 && userId > 0) {
                Settings settings = LoginProgressForm.getGpsSettings(form);
                settings.setUserId(userId);
                settings.save();
                GpsTrackLive.log((byte) 4, "Login OK, userID " + userId);
                LoginProgressForm.getCallback(form).updateStatus();
                GpsTrackLive.showAlert("Login successful, your userID is " + userId, 3,
                        LoginProgressForm.getReturnScreen(form));
            } else {
                GpsTrackLive.log((byte) 4, "Login failed: " + code + ":" + text);
                // An empty reply shows the code instead, e.g. "error 3".
                GpsTrackLive.showAlert("Login failed: "
                        + (text.length() > 0 ? text : "error " + code)
                        + "\nCheck your username and password", 0,
                        LoginProgressForm.getReturnScreen(form));
            }
        } else if (ticks > LoginProgressForm.getTimeout(form)) {
            // Ticks must exceed the timeout: with 30 the poll ends on tick 31.
            LoginProgressForm.getPollTimer(form).cancel();
            GpsTrackLive.log((byte) 4, "Login: no answer from server");
            GpsTrackLive.showAlert("Login timed out, the server did not answer", 0,
                    LoginProgressForm.getReturnScreen(form));
        }
    }
}
