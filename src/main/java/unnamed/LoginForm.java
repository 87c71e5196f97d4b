/*
 * Form that edits the username and password kept in Settings and handles login state. Save and
 * Login both validate the fields and store them. Save then alerts and returns, while Login opens a
 * LoginProgressForm with this form as callback and return screen. Logout sets the stored user id
 * to 0. The Login label, the Logout command and the instructions are chosen once in the
 * constructor, depending on whether a user id above 0 is stored.
 */
package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsTrackLive;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

 public final class LoginForm extends Form implements LoginCallback, CommandListener {
     // Data
     //--------------------------------------------------------------------------
     private Settings settings;
     /**
      * Screen shown after Save, Logout and Return.
      */
     private Displayable returnScreen;
     
     private Command loginCommand;
     private Command saveCommand;
     private Command returnCommand;
     private Command logoutCommand;
     
     private TextField usernameField;
     private TextField passwordField;
     private StringItem statusItem;
     
     
     // Constructor
     //--------------------------------------------------------------------------
     public LoginForm(Displayable returnScreen) {
         super("Set Username/Pass");
         
         this.returnScreen = returnScreen;
         settings = GpsTrackLive.getSettings();

         // A stored user id above 0 makes the command read Re-Login.
         if (settings.getUserId()>0)
         {
            loginCommand = new Command("Re-Login", Command.OK, 1);
         } 
         else
         {
            loginCommand = new Command("Login", Command.OK, 1);
         } 
         saveCommand = new Command("Save", Command.OK, 2);
         statusItem = new StringItem("Status:", null);
         usernameField = new TextField("Username", settings.getUserName(), 20, TextField.ANY);
         passwordField = new TextField("Password", settings.getUserPassword(), 20, TextField.PASSWORD);
         returnCommand = new Command("Return", Command.BACK, 1);
         logoutCommand = new Command("Logout", Command.OK, 3);
         
         // Assemble the form gui
         append(statusItem);
         append(usernameField);
         append(passwordField);
         // The instructions appear only while no user id is stored.
         if (settings.getUserId()<=0)
         {
            append(new StringItem(null, "If you have an account on " + settings.mainHost + " use 'Login' once to validate your username"));
            append(new StringItem(null, "Else you can use LiveTracking without registering, just enter your preferred username and use 'Save'"));
         }
         
         addCommand(returnCommand);
         addCommand(saveCommand);
         // Added only at construction, so after Logout the command stays until a new form is
         // built.
         if (settings.getUserId()>0)
         {
           addCommand(logoutCommand);
         }
         addCommand(loginCommand);
         updateStatus();
         
         setCommandListener(this);
    }// Constructor
    
    
    // updateStatus
    //--------------------------------------------------------------------------
    public final void updateStatus() {
        // Public so it can be refreshed from outside the form; here it runs after Logout.
        if (settings.getUserId()>0)
            statusItem.setText("You are logged in with userID:" + settings.getUserId());
        else
            statusItem.setText("You have not yet logged in, see below for instructions");
            
    }// updateStatus
    
    
    // commandAction
    //--------------------------------------------------------------------------
    public final void commandAction(Command c, Displayable d) {
        
        // Both commands validate and save first, so the stored settings match the fields before
        // the login screen opens.
        if ( c == saveCommand || c== loginCommand) {
        //store new settings
            if (!InputValidator.isValid(usernameField.getString()))
            {
                GpsTrackLive.showAlert("Please enter username, use only numbers, latin letters and (),. _-@ ", 3, this);
                return;
            }

            // Each field is checked separately, so the alert names the field that failed.
            if (!InputValidator.isValid(passwordField.getString()))
            {
                GpsTrackLive.showAlert("Please enter password, use only numbers, latin letters and (),. _-@ ", 3, this);
                return;
            }
            settings.setUserName(usernameField.getString());
            settings.setUserPassword(passwordField.getString());
            settings.save();
        }
        // Save ends with an alert leading back to returnScreen, while Login goes on to the branch
        // below.
        if ( c == saveCommand ) {
            
            GpsTrackLive.showAlert("Username and password saved", 0, returnScreen);
        }
        else if (c == logoutCommand ) {
            
            settings.setUserId(0);
            settings.save();
            updateStatus();
            GpsTrackLive.showAlert("UserID has been reset", 0, returnScreen);
        }
        else if (c == loginCommand){
            try {
                // The progress form gets this form both as its callback and as the screen to go
                // back to.
                GpsTrackLive.setScreen(new LoginProgressForm(this, this));
            }
            catch (Exception ex) {
                // If the progress form cannot be created, this form stays shown.
                return;
            }            
        }
        else if ( c == returnCommand ) { 
            GpsTrackLive.setScreen(returnScreen);
        }
        
    }// commandAction
} // LoginForm
