/*
 * Asks the user to confirm connecting to the GPS source chosen in Settings before tracking starts.
 * The constructor lists the source's details and adds Yes only for a source it recognises, so an
 * unknown source can only be declined. commandAction then switches to the next screen and passes
 * on the screen given at construction.
 */
package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsTrackLive;
import com.alnoza.leoLive.TrackStartForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class StartConfirmForm extends Form implements CommandListener {
    private Displayable previous;
    private Command yesCommand;
    private Command noCommand;
    private Settings settings; 
    /**
     * Initializes a new instance of the StartConfirmForm class.
     *  
     */
    public StartConfirmForm( Displayable previous ) {
        super( "Start" );
        this.previous = previous;
        boolean unknownDevice= false; 
        settings = GpsTrackLive.getSettings();
         this.append(new StringItem(null, "Connect to GPS?\n"));
        // Source codes: 1 shows the Bluetooth address, 4 internal GPS, 6 WinMobile GPS, and 2 the
        // serial port and baud rate; any other value shows Unknown.
        if(settings.getGpsSource()== 1)
         this.append( new StringItem(  "Bluetooth:",settings.getBtAddress()) );
        else
        if(settings.getGpsSource()== 4)
         this.append( new StringItem(  null,"Internal GPS") );
        else
         if(settings.getGpsSource()== 6)
         this.append( new StringItem(  null,"WinMobile GPS") );
        else
        if(settings.getGpsSource()== 2)
     {
         this.append( new StringItem(  "Serial Port:",settings.getComPort()+"\n") );
         this.append( new StringItem(  "Baud:",settings.getBaudRate()) );
         
     }
         else
             {
         this.append( new StringItem(null,"Unknown") );
         unknownDevice=true;
         }   
        // Without Yes, yesCommand stays null, so only No can reach commandAction.
        if(!unknownDevice)
        this.addCommand( yesCommand = new Command( "Yes", Command.OK, 0 ) );
        this.addCommand( noCommand = new Command( "No", Command.CANCEL, 0 ) );
        this.setCommandListener( this );
        
    }

    public final void commandAction( Command c, Displayable d ) {
    // "Yes" moves on to TrackStartForm. "No" opens the GPS choice, and any failure is only logged.
    if ( c == this.yesCommand ) {
          GpsTrackLive.setScreen( new TrackStartForm(this.previous ) ); 
            return;
        }
        if ( c == this.noCommand ) {
             try {
                 GpsTrackLive.setScreen( new GpsTypeList( this.previous ) ); 
             }catch(Exception e) {GpsTrackLive.log((byte) 4,"Exception in StartConfirm:"+e.getMessage());}
            return;
        }
    }
}
