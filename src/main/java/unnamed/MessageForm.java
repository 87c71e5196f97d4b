/*
 * Shows a titled message with a single OK command that switches to the screen given at
 * construction.
 */
package unnamed;

import com.alnoza.leoLive.GpsTrackLive;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class MessageForm extends Form implements CommandListener {
    private Displayable returnScreen;
    private Command okCommand;
    
    public MessageForm(String title, String message, Displayable returnScreen){
        super(title);
        this.returnScreen = returnScreen;
        
        append(new StringItem(null, message));
        addCommand(okCommand = new Command("OK", Command.OK, 0));
        
        setCommandListener(this);
    }// MessageForm


    // << interface CommandListener >>
    public final void commandAction(Command c, Displayable d) {
        // Any other command is ignored; returnScreen is shown as it was passed in.
        if (c == okCommand)
            GpsTrackLive.setScreen(returnScreen);
        
    }// commandAction
}
