package unnamed;

import com.alnoza.leoLive.GpsTrackLive;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public final class EmailSendingForm extends Form implements Runnable, CommandListener {
  private Displayable returnScreen;
  private Command cancelCommand;

  /**
   * The addr, pointCount and extra arguments are not used; the worker thread starts as soon as the
   * form is built.
   */
  public EmailSendingForm(Displayable backScreen, String addr, int pointCount, String extra) {
    super("Email");
    returnScreen = backScreen;
    append(new StringItem("Sending...", "\n"));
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
    // Lets the UI thread show this form before the worker switches screens.
    Thread.currentThread().yield();
    try {
      GpsTrackLive.setScreen(returnScreen);
    } catch (Exception e) {
      // Any failure is reported on an error screen that then returns to returnScreen.
      GpsTrackLive.showError(e, returnScreen);
    }
  }
}
