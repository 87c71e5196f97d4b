/*
 * Shows a six-item implicit menu of setup and info actions and switches screens when an item is
 * chosen. Selecting an item in an IMPLICIT List delivers List.SELECT_COMMAND to commandAction,
 * which opens the matching screen by the selected index. Back returns to the screen given at
 * construction.
 */
package unnamed;

import com.alnoza.leoLive.GpsTrackLive;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MiscMenuForm extends List implements CommandListener {
    private Displayable previous;
    private Command backCommand;

    /**
     * Initializes a new instance of the MiscMenuForm class.
     * 
     * 
     */
    public MiscMenuForm( final Displayable previous ) {
        super( "Misc", List.IMPLICIT );
        this.previous = previous;
        this.append( "1. Advanced Options", null );
        this.append( "2. SMS setup", null );
        this.append( "3. Get Server IP", null );
        this.append( "4. Set Program Path", null );
        this.append( "5. Reset Settings", null );
        this.append( "6. Program Info", null );
        this.addCommand( this.backCommand = new Command( "Back", Command.BACK, 0 ) );
        this.setCommandListener( this );
    }

    /**
     * Executes a command.
     * 
     * @param c The command.
     * @param d The form.
     */
    public final void commandAction( final Command c, final Displayable d ) {
        // Indexes 0 to 5 follow the order of the appended items. Advanced options, SMS setup and
        // reset get this menu as their parent, while the server IP form, the file chooser and the
        // info and error messages return to previous.
        if ( c == List.SELECT_COMMAND ) {
            switch ( this.getSelectedIndex() ) {
                case 0:
                    GpsTrackLive.setScreen( new AdvancedOptionsForm( this ) );
                    return;

                case 1:
                    GpsTrackLive.setScreen( new SmsSetupForm( this ) );
                    return;

                case 2:
                    GpsTrackLive.setScreen( new ServerIpForm( this.previous ) );
                    return;

                case 3:
                    // The file chooser opens only where the device supports file connections;
                    // otherwise an info message is shown, and a failure while building the chooser
                    // shows an error.
                    if( GpsTrackLive.supportsFileConnection() ) {
                        try {
                            GpsTrackLive.setScreen( new FileChooser( this.previous, "", 0 ) );
                        } catch ( Exception e ) {
                            GpsTrackLive.showError( e, this.previous );
                        }
                    } else {
                        GpsTrackLive.showInfo( "This device does not support local file access from Java.", this.previous );
                    }
                    return;

                case 4:
                   GpsTrackLive.setScreen(new ResetForm(this)); 
                    return;

                case 5:
                    // The About text is built from the author and website in Settings, and this
                    // menu is passed to the prompt.
                    GpsTrackLive.showPrompt( "About", "\u00A9 2007-2009 " + GpsTrackLive.getSettings().getAuthor() + "\n\n" + "This program broadcasts your position and path to the web where it can be viewed in Google Earth. " + "\n- See http://" + GpsTrackLive.getSettings().website +  " for more information and the latest version of the program." + " \n\n- Based on GPS Track v1.1\n\n" + "\u00A9 2006 Jordan Ellis\n\n" + "http://tracker.example/gpstrack\n\n", this );
                    return;
            }
        }
        if ( c == this.backCommand ) {
            GpsTrackLive.setScreen( this.previous );
            return;
        }
    }
}
