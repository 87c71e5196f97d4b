/*
 * Collects an email address for a track and checks it with a small state machine. A valid address
 * moves on to EmailSendingForm with the track name, id and address. An invalid entry shows an
 * alert and keeps this box on screen, and Cancel returns to the calling screen.
 */
package unnamed;

import com.alnoza.leoLive.GpsTrackLive;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class EmailAddressForm
  extends TextBox
  implements CommandListener
{
  private Displayable returnScreen;
  private String trackName;
  private int trackId;
  private Command okCommand;
  private Command cancelCommand;
  
  public EmailAddressForm(Displayable returnScreen, String trackName, int trackId)
  {
    // A single-line box limited to 50 characters; the constraint value 1 is the TextField
    // email-address input mode.
    super("Email Address", "", 50, 1);
    this.returnScreen = returnScreen;
    this.trackName = trackName;
    this.trackId = trackId;
    addCommand(okCommand = new Command("OK", Command.OK, 0));
    addCommand(cancelCommand = new Command("Cancel", Command.CANCEL, 0));
    setCommandListener(this);
  }
  
  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == okCommand)
    {
      String email = getString();
      // Checking a lower-cased copy lets capitals pass the character test, while the address
      // passed on later keeps the user's casing.
      String lowerEmail = email.toLowerCase();
      String allowedChars = "abcdefghijklmnopqrstuvwxyz._-0123456789";
      int lastLabelLength = 0;
      // States: 0 start, 1 local part, 2 domain, 3 after a dot in the domain, -1 invalid
      int state = 0;
      int index = 0;
      while (index < lowerEmail.length())
      {
        char ch = lowerEmail.charAt(index);
        switch (state)
        {
        case 0: 
          if (allowedChars.indexOf(ch) >= 0) {
            state = 1;
          } else {
            state = -1;
          }
          break;
        case 1: 
          if (ch == '@') {
            state = 2;
          } else if (allowedChars.indexOf(ch) < 0)
            state = -1;
          break;
        case 2: 
          if (ch == '.')
          {
            state = 3;
            // Only the label after the last dot is counted, since each further dot in state 3
            // resets the length to zero.
            lastLabelLength = 0;
          }
          else if (allowedChars.indexOf(ch) < 0)
          {
            state = -1;
          }
          break;
        
        case 3: 
          if (ch == '.')
          {
            lastLabelLength = 0;
          }
          else
          {
            lastLabelLength++;
            if (allowedChars.indexOf(ch) < 0) {
              state = -1;
            }
          }
          break;
        }
        if (state < 0) {
          break;
        }
        index++;
      }
      // The last domain label must be 2 to 4 characters long
      if ((state == 3) && (lastLabelLength > 1) && (lastLabelLength < 5)) {
        GpsTrackLive.setScreen(new EmailSendingForm(returnScreen, trackName, trackId, email));
      } else {
        GpsTrackLive.showAlert("Please enter a valid email address.", 3, this);
      }
    }
    else if (command == cancelCommand)
    {
      GpsTrackLive.setScreen(returnScreen);
    }
  }
}
