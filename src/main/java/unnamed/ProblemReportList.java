/*
 * Shows a fixed list of problem severities. Choosing one stores its row index in the settings as
 * problemType and opens a ProblemSendForm, with this list as its return screen. Cancel goes back
 * to returnScreen.
 */
package unnamed;

import com.alnoza.leoLive.GpsTrackLive;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ProblemReportList extends List implements CommandListener {
  private Displayable returnScreen;
  private Command okCommand;
  private Command cancelCommand;
  public static final String[] problemLabels = {
    "Sorry, i made a mistake, no prob",
    "Need retrieve",
    "Need some help, nothing broken",
    "Need help, maybe something broken",
    "HELP, SERIOUS INJURY",
  };

  public ProblemReportList(Displayable returnScreen) {
    super("Problem", List.IMPLICIT, problemLabels, null);
    this.returnScreen = returnScreen;
    addCommand(okCommand = new Command("OK", Command.OK, 0));
    addCommand(cancelCommand = new Command("Cancel", Command.CANCEL, 0));
    setCommandListener(this);
  }

  public void commandAction(Command c, Displayable d) {
    // An implicit list sends SELECT_COMMAND when a row is chosen, so selecting a row acts like
    // pressing OK.
    if (c == okCommand || c == SELECT_COMMAND) {
      // The stored value is the row index from 0 to 4, so the order of problemLabels fixes what
      // each problemType means.
      GpsTrackLive.getSettings().problemType = getSelectedIndex();
      GpsTrackLive.setScreen(new ProblemSendForm(this));
    } else if (c == cancelCommand) {
      GpsTrackLive.setScreen(returnScreen);
    }
  }
}
