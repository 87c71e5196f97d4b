/*
 * Sends a stored track to an email address through the configured website, with a progress gauge
 * shown while it works. The constructor builds the form and starts a thread that runs run()
 * straight away. run() writes the track in format 7 into memory, wraps it with form fields in a
 * multipart POST to client.php, reads the reply and shows either its text or a failure message.
 * Cancel only switches back to returnScreen and does not stop the thread.
 */
package unnamed;

import com.alnoza.leoLive.GpsTrackLive;
import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.TrackSender;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public final class EmailSendingForm extends Form implements Runnable, CommandListener {
  private Displayable returnScreen;
  private Command cancelCommand;
  private String trackName;
  private int trackId;
  private String address;

  /**
   * Sends the track, written as IGC, to the email address through the website's client.php
   * (op=email); the worker thread starts as soon as the form is built.
   */
  public EmailSendingForm(Displayable returnScreen, String trackName, int trackId, String address) {
    super("Email");
    this.returnScreen = returnScreen;
    this.trackName = trackName;
    this.trackId = trackId;
    this.address = address;
    append(new StringItem("Sending...", "\n"));
    // The gauge must stay the second item, because run() fetches it with get(1) and hands it to
    // TrackSender.writeTrack for progress.
    append(new Gauge(null, false, 10, 0));
    addCommand(cancelCommand = new Command("Cancel", Command.CANCEL, 0));
    setCommandListener(this);
    new Thread(this).start();
  }

  public void commandAction(Command c, Displayable d) {
    if (c == cancelCommand) {
      GpsTrackLive.setScreen(returnScreen);
    }
  }

  public void run() {
    Thread.currentThread().yield();
    HttpConnection connection = null;
    try {
      Settings settings = GpsTrackLive.getSettings();
      ByteArrayOutputStream track = new ByteArrayOutputStream();
      // The whole track is written into memory before any connection is opened.
      TrackSender.writeTrack(7, new DataOutputStream(track), trackName, (Gauge) get(1));
      // Each part opens with "--" plus the boundary and CRLF, and the body ends with the boundary
      // followed by "--". For example, a track named "Flight 12:30" is sent under the file name
      // "Flight_12_30" plus the extension for format 7.
      String boundary = "AaB03x";
      String fields = "--" + boundary + "\r\n" + TrackSender.formField("op", "email")
          + "--" + boundary + "\r\n" + TrackSender.formField("email", address)
          + "--" + boundary + "\r\n" + TrackSender.formField("liveUsername", settings.getUserName())
          + "--" + boundary + "\r\n" + TrackSender.formField("trackName", trackName)
          + "--" + boundary + "\r\n" + TrackSender.formField("trackID", Integer.toString(trackId))
          + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
          + trackName.replace(' ', '_').replace(':', '_') + TrackSender.getFileExtension(7)
          + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
      // When the settings ask for the alternate port, ":81" is added after the host.
      connection = (HttpConnection) Connector.open("http://" + settings.getWebsite()
          + (settings.usesAlternatePort() ? ":81" : "") + "/client.php");
      connection.setRequestMethod(HttpConnection.POST);
      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      DataOutputStream out = connection.openDataOutputStream();
      // String.getBytes() encodes the header text with the platform's default encoding.
      out.write(fields.getBytes());
      out.write(track.toByteArray());
      out.write(("\r\n--" + boundary + "--\r\n").getBytes());
      out.close();
      StringBuffer answer = new StringBuffer();
      InputStream in = connection.openInputStream();
      // Each byte of the reply becomes one char, so a multi-byte character in the reply turns into
      // several chars.
      for (int ch = in.read(); ch != -1; ch = in.read()) {
        answer.append((char) ch);
      }
      in.close();
      // The answer is "code:text"; code 0 says the mail went out.
      SplitPair result = SplitPair.split(answer.toString(), ":");
      // Success needs both HTTP 200 and a leading code of 0. A reply such as "0:Mail sent" then
      // shows only the text part.
      if (connection.getResponseCode() == HttpConnection.HTTP_OK && result.toInt() == 0) {
        GpsTrackLive.showInfo(result.value, returnScreen);
      } else {
        // On any other status or code, the full raw reply is shown.
        GpsTrackLive.showInfo("The track was not sent: " + answer, returnScreen);
      }
    } catch (Exception e) {
      GpsTrackLive.showError(e, returnScreen);
    } finally {
      // Errors while closing are ignored, so they do not replace the message already shown.
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (Exception e) {
      }
    }
  }
}
