/*
 * Draws the main instrument canvas: speed, heading, altitude, point and packet counts, connection
 * icons, local time and satellite count. It reads live state from the GpsReader, Settings and
 * TrackSender held by GpsTrackLive. The constructor loads the icons and digit images and works out
 * the layout from the screen size minus the bottom bar. It scales the digits once to fit that
 * layout. Every paint call clears the canvas and draws everything again from the current state,
 * and refresh() only asks for a repaint. The commands switch screens, reconnect the GPS or stop
 * tracking.
 */
package unnamed;

import com.alnoza.leoLive.Settings;
import com.alnoza.leoLive.GpsReader;
import com.alnoza.leoLive.GpsTrackLive;
import com.alnoza.leoLive.TrackSender;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GpsScreen extends Canvas implements CommandListener {
  public static Command nextCommand = new Command("Next", GpsTrackLive.nextCommandType, 1);
  public static Command optionsCommand = new Command("Options", GpsTrackLive.optionsCommandType, 2);
  public static Command reconnectCommand = new Command("Reconnect GPS", Command.SCREEN, 3);
  public static Command stopCommand = new Command("Stop", Command.SCREEN, 4);
  private Settings settings;
  private GpsReader gpsState;
  private TrackSender network;
  /**
   * These are static, yet each new instance assigns them again, together with the image arrays.
   */
  private static Font bigFont;
  private static Font smallFont;
  private int usableHeight;
  /**
   * columnWidth is a third of the width left after the 26-pixel right margin. For example, a width
   * of 240 gives (240 - 26) / 3 = 71.
   */
  private int columnWidth;
  private int doubleRowHeight;
  private int secondRowY;
  private int midRowY;
  private int bottomRowY;
  private int rightMargin;
  /**
   * The index of each entry is its digit, loaded from "/o0.png" to "/o9.png".
   */
  private static Image numImages[];
  private static Image scaledNumImages[];
  private static Image btIcons[];
  private static Image netIcons[];
  private static Image satIcons[];
  private static Image speedIcon;

  public GpsScreen() {
    addCommand(nextCommand);
    addCommand(optionsCommand);
    addCommand(reconnectCommand);
    addCommand(stopCommand);
    setCommandListener(this);
    gpsState = GpsTrackLive.getGpsTracker();
    settings = GpsTrackLive.getSettings();
    network = GpsTrackLive.getTrackSender();
    bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int fontHeight = bigFont.getHeight();
    numImages = new Image[10];
    scaledNumImages = new Image[10];
    this.netIcons = new Image [2];
    this.satIcons = new Image [2];
    this.btIcons = new Image [2];

    // i is declared outside the loop so that the catch below can report which digit image failed
    // to load.
    int i = 0;
    try {
      btIcons[0] = Image.createImage("/icon_bt_off.png");
      btIcons[1] = Image.createImage("/icon_bt_on.png");
      netIcons[0] = Image.createImage("/icon_net_off.png");
      netIcons[1] = Image.createImage("/icon_net_on.png");
      satIcons[0] = Image.createImage("/icon_sat_off.png");
      satIcons[1] = Image.createImage("/icon_sat_on.png");
      speedIcon = Image.createImage("/icon_speed.png");
    } catch (IOException ex) {
      // If any icon is missing, construction fails with a RuntimeException instead of drawing
      // without it.
      throw new RuntimeException("Unable to load various icons: " + ex);
    }
    try {
      for (i=0; i <= 9; i++) {
        numImages[i] = Image.createImage("/o" + Integer.toString(i) + ".png");
      }
    } catch (IOException ex) {
      throw new RuntimeException("Unable to load Image " + Integer.toString(i) + ": " + ex);
    }
    int width = getWidth();
    usableHeight = getHeight() - GpsTrackLive.getSettings().bottomBarHeight;
    doubleRowHeight = fontHeight << 1;

    rightMargin = 26;
    columnWidth = (width - rightMargin) / 3;
    // For example, a usable height of 300 and a font height of 20 give doubleRowHeight 40,
    // secondRowY 130, midRowY 260 and bottomRowY 280. The speed digits fill the band from 0 to
    // secondRowY, and the heading digits start at secondRowY.
    secondRowY = (usableHeight - doubleRowHeight) / 2;
    midRowY = usableHeight - doubleRowHeight;
    bottomRowY = usableHeight - fontHeight;

    for (i=0; i <= 9; i++) {
      //we figure out how big to make the nums and do it once
      scaledNumImages[i] = scaleImage(numImages[i], columnWidth, secondRowY);
    }
  }

  public void commandAction(Command c, Displayable d) {
    if (c.getLabel() == "Next") {
      GpsTrackLive.setScreen(GpsTrackLive.nextScreen());
    } else if (c == stopCommand) {
        // While tracking is enabled, Stop first asks for confirmation. Otherwise it restarts at
        // once.
        if (settings.trackingEnabled) {
            GpsTrackLive.setScreen(new ConfirmStopForm(d));
        } else {
            GpsTrackLive.restart();
        }
    } else if (c == optionsCommand) {
      GpsTrackLive.setScreen(new OptionsForm(d));
    } else if (c == reconnectCommand) {
      GpsTrackLive.reconnectGps();
    }
  }

  public void refresh() {
    repaint();
  }

  /**
   * Draws a number from 0 to 999 as three columns of digit images. Out-of-range values are logged
   * at level 4 and drawn as 0. Only a leading hundreds zero is left blank. For example, 45 becomes
   * {0,4,5} and draws "4" and "5" in columns 1 and 2. The value 5 draws "05", because the tens
   * zero is still drawn.
   */
  private void drawNumber(Graphics g, int num, int y) {
    try {
      final int digits = 3;
      int[] dig = new int[digits];
      if (num < 0 || num > 999) {
        GpsTrackLive.log((byte) 4, "printInt(): num=" + num);
        num = 0;
      }
      dig[0] = num / 100;
      dig[1] = (num % 100) / 10;
      dig[2] = num % 10;
      for (int i=0; i < digits; i++) {
        if (!(dig[i] == 0 && i == 0)) {
          g.drawImage((scaledNumImages[dig[i]]), i * columnWidth, y, Graphics.TOP | Graphics.LEFT);
        }
      }
    } catch (Exception e) {
      // Drawing errors are logged at level 2 and not rethrown, so the rest of paint carries on.
      GpsTrackLive.log((byte) 2, "Exception in printInt(): num=" + num + " :" + e.getMessage());
    }
  }

  public void paint(Graphics _g) {
    synchronized (_g) {
      try {
        FieldElement speedKmh;
        int units = settings.units;
        _g.setColor(0);
        // Everything is drawn on black and then written in white.
        _g.fillRect(0, 0, getWidth(), getHeight()); // clear the canvas

        FieldElement headingDeg = gpsState.getCourse();
        speedKmh = gpsState.getSpeedKmh();

        _g.setColor(0xFFFFFF);
        _g.setFont(bigFont); //draw in bold text

        //TOP == DIGITAL SPEEDOMETER
        if (speedKmh != null) {
          drawNumber(_g, (int) speedKmh.toLong(), 0);
          _g.drawImage(speedIcon, getWidth(), 2, Graphics.TOP | Graphics.RIGHT);
        }

        //MID == DIGITAL HEADINGOMETER
        if (headingDeg != null && gpsState.hasFix() && gpsState.ready && (speedKmh.greaterThan(new FieldElement(3L)))) {
          drawNumber(_g, (int )headingDeg.toLong(), secondRowY);
          // A small "o" next to the digits acts as the degree mark.
          _g.drawString("o", getWidth() - 2, secondRowY + 3, Graphics.TOP | Graphics.RIGHT);
        }

        //BOTTOM == DIGITAL ALTIMETER
        FieldElement alt = gpsState.getAltitude();
        if (alt != null) {
          String altStr;
          // Units 0 give metres and 1 gives feet through GpsReader.FEET_PER_METER. Any other value
          // shows "NoFix" in place of the altitude.
          switch (units) {
            case 0: // metric
              altStr = GpsTrackLive.formatDecimal(alt, 0) + " m";
              break;
            case 1: // U.S.
              altStr = GpsTrackLive.formatDecimal(alt.multiply(GpsReader.FEET_PER_METER), 0) + " ft";
              break;
            default:
              altStr = "NoFix";
          }
          _g.drawString(altStr, 0, midRowY, Graphics.TOP | Graphics.LEFT);
        }

        //BOTTOM layer
        _g.setFont(smallFont); //draw in small text

        // Shows the point count, followed by the packets sent, or "No Net" when tracking is
        // disabled.
        _g.drawString(Integer.toString(network.pointCount) + "/" + (settings.trackingEnabled?Integer.toString(network.getPacketsSent()):"No Net"), getWidth()- 32, midRowY, Graphics.TOP | Graphics.RIGHT);
        // The net-on icon needs a connection without failure, and failure shows the net-off icon.
        // If the poller is neither connected nor failed, no net icon is drawn.
        if (GpsTrackLive.positionPoller.connected && !GpsTrackLive.positionPoller.failed) {
          _g.drawImage(netIcons[1], getWidth() - 42, bottomRowY, Graphics.TOP | Graphics.RIGHT);
        }
        if (GpsTrackLive.positionPoller.failed) {
          _g.drawImage(netIcons[0], getWidth() - 42, bottomRowY, Graphics.TOP | Graphics.RIGHT);
        }
        if (gpsState.ready) {
          _g.drawImage(btIcons[1], getWidth(), midRowY, Graphics.TOP | Graphics.RIGHT);
        } else {
          _g.drawImage(btIcons[0], getWidth(), midRowY, Graphics.TOP | Graphics.RIGHT);
        }

        _g.setFont(bigFont); //draw in bold text
        //draw time
        DateTime date = gpsState.getLocalDate();
        if (date != null) {
          _g.drawString(date.timeString(), 0, bottomRowY, Graphics.TOP | Graphics.LEFT);
        }
        // The lit satellite icon needs both a fix and a ready receiver. The count is drawn left of
        // the icon, and only when it is above zero.
        if (gpsState.hasFix() & gpsState.ready) {
          _g.drawImage(satIcons[1], getWidth(), bottomRowY, Graphics.TOP | Graphics.RIGHT);
          if (gpsState.getSatellitesInUse() > 0) {
            _g.drawString(Integer.toString(gpsState.getSatellitesInUse()), getWidth() - 18, bottomRowY, Graphics.TOP | Graphics.RIGHT);
          }
        } else {
          _g.drawImage(satIcons[0], getWidth(), bottomRowY, Graphics.TOP | Graphics.RIGHT);
        }
      } catch (Exception e) {
        GpsTrackLive.log((byte) 2, "ScreenGPS paint exception:" + e.getMessage());
      }
    }
  }

  /**
   * Nearest-neighbour scaling: each output pixel copies the source pixel at i*width/newWidth and
   * j*height/newHeight, using integer division. For example, a 20-pixel-wide source scaled to 71
   * maps i = 70 to 70*20/71 = 19. Alpha is kept, because processAlpha is true.
   */
  private static Image scaleImage(Image image, int newWidth, int newHeight) {
    int width = image.getWidth();
    int[] inputRGB = new int[width * image.getHeight()];

    image.getRGB(inputRGB, 0, width, 0, 0, image.getWidth(),
            image.getHeight());

    int[] outputRGB = new int[newWidth * newHeight];

    for (int j = 0; j < newHeight; j++) {
      for (int i = 0; i < newWidth; i++) {
        int x = i * image.getWidth() / newWidth;
        int y = j * image.getHeight() / newHeight;
        outputRGB[j * newWidth + i] = inputRGB[y * width + x];
      }
    }
    return Image.createRGBImage(outputRGB, newWidth, newHeight, true);
  }
}
