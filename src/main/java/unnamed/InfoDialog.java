/*
 * Shows a message in a form titled INFO, and at the same time shows it as a timed alert through
 * GpsTrackLive. The constructor keeps the screen that was showing before. OK opens a new
 * TrackStartForm given that screen, Cancel returns straight to it, and any other command is
 * ignored.
 */
package unnamed;

import com.alnoza.leoLive.GpsTrackLive;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class InfoDialog extends Form implements CommandListener {
    private Displayable previousDisplay;
    private Command okCommand;
    private Command cancelCommand;

    public InfoDialog(Displayable displayable, String s) {
        super("INFO");
        previousDisplay = displayable;
        append(new StringItem(null, s));
        addCommand(okCommand = new Command("OK", Command.OK, 0));
        addCommand(cancelCommand = new Command("Cancel", Command.CANCEL, 0));
        setCommandListener(this);
        GpsTrackLive.showTimedAlert(s, 0);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // A new form is built on each OK, and it receives the earlier screen rather than this
            // dialog.
            GpsTrackLive.setScreen(new com.alnoza.leoLive.TrackStartForm(previousDisplay));
        } else if (command == cancelCommand) {
            GpsTrackLive.setScreen(previousDisplay);
        }
    }
}
