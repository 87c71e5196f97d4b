/*
 * Full-screen canvas that can lock its commands with a four-key code. keyPressed tracks progress
 * through the code and toggles locked after all four keys. commandAction passes commands to the
 * track screen only while unlocked. paint draws the lock state, the last code digit typed and a
 * GPS fix icon, and animate triggers repaints at intervals.
 */
package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsReader;
import com.alnoza.leoLive.GpsTrackLive;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LockScreen extends Canvas implements CommandListener {
    private static Image[] icons;
    private GpsReader tracker;
    private int width;
    private int drawY;
    // key codes of '1', '2', '6', '9'
    private byte[] unlockSequence;
    /**
     * Index of the next expected key in unlockSequence, 0 to 3.
     */
    private byte sequenceIndex;
    
    public LockScreen() {
        unlockSequence = new byte[] {0x31,0x32,0x36,0x39};
        sequenceIndex=0;
      
        // Add commands
        addCommand(GpsScreen.nextCommand);
        addCommand(GpsScreen.optionsCommand);
        addCommand(GpsScreen.reconnectCommand);
        addCommand(GpsScreen.stopCommand);

        setCommandListener(this);
      
        tracker = GpsTrackLive.getGpsTracker();
        icons = new Image[2];
        
        // Initialize draw area
        width = getWidth();
        Settings s = GpsTrackLive.getSettings();
        // Bottom edge of the drawing area, leaving room for the bottom bar.
        drawY = (getHeight()-s.bottomBarHeight);
        
        // Try to load the icons
        try {
            // Index 0 is shown without a fix, and index 1 with a fix and a ready reader.
            icons[0] = Image.createImage("/icon_bullet_orange.png");
            icons[1] = Image.createImage("/icon_bullet_blue.png");
        } catch (IOException ex) {
            // Without the images the screen cannot be built.
            throw new RuntimeException("Unable to load various icons: " + ex);
          }
    }//LockScreen
    
    
    // << interface CommandListener >>
    //---------------------------------------------------------------------------
    public final void commandAction(Command c, Displayable d) {
        
        // While locked, every command is ignored.
        if (!locked) {
            GpsTrackLive.getTrackScreen().commandAction(c,d);
        }
    }
    
    
    
    private boolean locked = false;
    /**
     * Digit of the last matching key, shown by the next paint only.
     */
    private String typedText = "";
    private byte blinkCounter = 0;
    
    /** Repaints on every fourth call. */
    public final void animate() {
        // The counter runs 0 to 3 before it resets.
        if (blinkCounter++ >= 3) {
            blinkCounter = 0;
            repaint();
        }
    }// animate
    
    // keyPressed
    //-----------------------------------------------------------
    protected final void keyPressed(int k) {
        // A wrong key resets progress without being checked as the start of a new attempt, so the
        // keys 1,1,2,6,9 do not toggle the lock.
        if (k== unlockSequence[sequenceIndex])
        {
            // KEY_NUM0 to KEY_NUM9 are the key codes of '0' to '9', so subtracting KEY_NUM0 gives
            // the digit.
            if (k >= Canvas.KEY_NUM0 && k <= Canvas.KEY_NUM9)
            {
                typedText = Integer.toString(k-Canvas.KEY_NUM0);
            }
            sequenceIndex++;
        }
        else
        {
            sequenceIndex=0;
        }
        // The same sequence toggles the lock both ways.
        if (sequenceIndex==4)
        {
            locked = !locked;
            sequenceIndex=0;            
        }
        repaint();

        
    }// keyPressed
    
    // << interface Canvas >>
    //---------------------------------------------------------------------------
    public final void paint(Graphics g) {
        synchronized (g) {
            g.setColor(0x000000);
            g.fillRect(0, 0, width, drawY);
            
            g.setColor(0xFFFFFF);
            g.drawString(typedText, 0, drawY-40, Graphics.BOTTOM | Graphics.LEFT);
            // Clearing here makes the digit appear for a single repaint.
            typedText = "";
            if (locked) {
                g.drawString("LOCKED", 0, drawY-20, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("press 1269 to unlock", 0, drawY, Graphics.BOTTOM | Graphics.LEFT);
            }
            else
            {
                g.drawString("Press 1269 to lock", 0, drawY, Graphics.BOTTOM | Graphics.LEFT);
            }
            
            // Draw fix icon
            if (tracker.hasFix() && tracker.ready)
                g.drawImage(icons[1], width, drawY, Graphics.BOTTOM | Graphics.RIGHT);
            else
                g.drawImage(icons[0], width, drawY, Graphics.BOTTOM | Graphics.RIGHT);
         }
    }//paint
    
    
}//LockScreen
