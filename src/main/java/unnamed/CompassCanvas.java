/*
 * Draws a sky compass on a MIDP canvas: concentric rings and eight spokes, N/E/S/W labels, the sun
 * and moon, every satellite with a signal, and a fix-status indicator in the top-right corner. On
 * each repaint, paint reads the shared GPS reader, settings and position tracker from GpsTrackLive
 * and works out one heading. It passes that heading, with this canvas, to every project call, so
 * all markers are placed through the same mapping. Drawing order matters because later shapes
 * cover earlier ones: background and disc, rings, spokes, labels, moon, sun, satellites, then
 * status. Commands are forwarded to the track screen.
 */
package unnamed;

import com.alnoza.leoLive.GpsReader;
import com.alnoza.leoLive.GpsTrackLive;
import com.alnoza.leoLive.PositionTracker;
import com.alnoza.leoLive.Satellite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CompassCanvas extends Canvas implements CommandListener {
    /**
     * Fill colour of the outer disc by day. After the disc is filled, each colour component is
     * halved for the ring outlines, so 0x80FF gives outlines of red 0, green 0x40 and blue 0x7F.
     */
    private int dayColor = 0x80FF;
    /**
     * Disc colour used instead of dayColor when the sun's elevation is -10 or lower; halved the
     * same way, 0x808080 gives 0x404040 outlines.
     */
    private int nightColor = 0x808080;

    /**
     * Registers the four commands shared with GpsScreen and makes this canvas their listener,
     * which then forwards them.
     */
    public CompassCanvas() {
        addCommand(GpsScreen.nextCommand);
        addCommand(GpsScreen.optionsCommand);
        addCommand(GpsScreen.reconnectCommand);
        addCommand(GpsScreen.stopCommand);
        setCommandListener(this);
    }

    /**
     * Hands every command to the track screen, so this canvas reacts to the shared commands
     * exactly as that screen does.
     */
    public final void commandAction(Command command, Displayable displayable) {
        GpsTrackLive.getTrackScreen().commandAction(command, displayable);
    }

    public final void paint(Graphics graphics) {
        ScreenPoint point;
        // The whole drawing runs while holding the monitor of the Graphics object passed in.
        synchronized (graphics) {
            GpsReader gpsReader = GpsTrackLive.getGpsTracker();
            int centerX = getWidth() / 2;
            // The vertical centre leaves out the bottom bar, so the compass is centred in the area
            // above it. The radius is the smaller half-dimension, so the outer ring fits in both
            // directions.
            int centerY = (getHeight() - GpsTrackLive.getSettings().bottomBarHeight) / 2;
            int radius = Math.min(centerX, centerY);
            PositionTracker positionTracker = GpsTrackLive.getPositionTracker();
            PolarPosition sunPoint = positionTracker.getSun();
            PolarPosition moonPoint = positionTracker.getMoon();
            FieldElement moonPhase = positionTracker.getMoonPhase();
            // Rings are drawn from the outermost (ring 6) inward at sixths of the radius; with
            // radius 120 the radii are 120, 100, 80, 60, 40 and 20.
            int ring = 6;
            do {
                int ringRadius = (radius * ring) / 6;
                // Only the first pass clears the area above the bottom bar and fills the outer
                // disc, so the inner rings are outlined on top of that disc instead of being
                // overdrawn.
                if (ring == 6) {
                    // dark background while the sun is well below the horizon
                    if (sunPoint == null || sunPoint.getElevation() > -10) {
                        graphics.setColor(0xffffff);
                        graphics.fillRect(0, 0, getWidth(),
                                getHeight() - GpsTrackLive.getSettings().bottomBarHeight);
                        graphics.setColor(dayColor);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, getWidth(),
                                getHeight() - GpsTrackLive.getSettings().bottomBarHeight);
                        graphics.setColor(nightColor);
                    }
                    graphics.fillArc(centerX - ringRadius, centerY - ringRadius, ringRadius << 1, ringRadius << 1, 0, 360);
                    // Halves each component of the disc colour just set, making the ring outlines
                    // a darker shade of the disc.
                    graphics.setColor(graphics.getRedComponent() / 2,
                                  graphics.getGreenComponent() / 2,
                                  graphics.getBlueComponent() / 2);
                }
                graphics.drawArc(centerX - ringRadius, centerY - ringRadius, ringRadius << 1, ringRadius << 1, 0, 360);
            } while (--ring > 0);
            // One reusable position whose azimuth is stepped through the eight spoke directions.
            PolarPosition tickPoint = new PolarPosition(0, 0);
            int heading = 0;
            FieldElement course = gpsReader.getCourse();
            FieldElement speed = gpsReader.getSpeedKmh();
            // The course is used only when both course and speed are known and the speed is not
            // below 3. Otherwise heading stays 0, and that same value is handed to every project
            // call.
            if (course != null && speed != null && !speed.lessThan(3L)) {
                long courseValue = course.toLong();
                heading = (int) (courseValue);
            }
            // Eight spokes from the centre, at 45-degree steps of azimuth.
            for (int tick = 0; tick < 8; tick++) {
                tickPoint.setAzimuth(tick * 45);
                point = tickPoint.project(this, heading, false);
                graphics.drawLine(centerX, centerY, point.x, point.y);
            }

            // MIDP font constants: face 0 is the system face, style 1 is bold and 0 plain, and
            // size 16 is large.
            Font boldFont = Font.getFont(0, 1, 16);
            Font plainFont = Font.getFont(0, 0, 16);
            graphics.setFont(boldFont);
            graphics.setColor(0);
            PolarPosition labelPoint = new PolarPosition(0, 10);

            // Labels are placed at azimuths 0, 90, 180 and 270. Anchor 0x11 is HCENTER|TOP, and
            // lifting y by half the font height centres each letter on its projected point.
            String[] sDir = {"N", "E", "S", "W"};
            for (int dir = 0; dir < sDir.length; dir++) {
                labelPoint.setAzimuth(dir * 90);
                point = labelPoint.project(this, heading, false);
                graphics.drawString(sDir[dir], point.x, point.y -
                                       boldFont.getHeight() / 2, 0x11);
            }

            // The moon is drawn only while its elevation is above -5; the sun uses -10.
            if (moonPoint != null && moonPoint.getElevation() > -5) {
                // The left half (90 to 270 degrees) is filled white and the right half black. An
                // ellipse centred on the moon, |phaseWidth| wide and 20 high, is then drawn over
                // them.
                point = moonPoint.project(this, heading, false);
                graphics.setColor(0xffffff);
                graphics.fillArc(point.x - 10, point.y - 10, 20,
                                 20, 90, 180);
                graphics.setColor(0);
                graphics.fillArc(point.x - 10, point.y - 10, 20,
                                 20, 270, 180);
                // The phase minus a constant, times 40, picks the overlay: a positive value paints
                // a white ellipse, a negative one a black ellipse. For example, 12 paints a white
                // ellipse from x-6 to x+6.
                int phaseWidth = (int) (moonPhase.subtract(new FieldElement(5L, -1L)).multiply(
                        40).toLong());
                graphics.setColor(phaseWidth >= 0 ? 0xffffff : 0);
                graphics.fillArc(point.x - Math.abs(phaseWidth) / 2, point.y -
                                 10, Math.abs(phaseWidth), 20, 0, 360);
                // The outline is drawn last so the phase overlay cannot cover the moon's edge.
                graphics.setColor(0);
                graphics.drawArc(point.x - 10, point.y - 10, 20, 20,
                                 0, 360);
            }
            // The sun is drawn after the moon, so where the two overlap the sun is on top.
            if (sunPoint != null && sunPoint.getElevation() > -10) {
                point = sunPoint.project(this, heading, false);
                graphics.setColor(0xffff00);
                graphics.fillArc(point.x - 10, point.y - 10, 20, 20, 0, 360);
                graphics.setColor(0);
                graphics.drawArc(point.x - 10, point.y - 10, 20, 20, 0, 360);
            }
            Satellite[] satellites = gpsReader.getSatellites();
            graphics.setFont(plainFont);
            // The satellite box fits either two digits or one line of text, whichever is larger.
            // With a digit width of 8 and a font height of 14 this gives max(16, 14) / 2 = 8, a 16
            // by 16 box.
            int halfSize = Math.max(plainFont.charWidth('0') << 1, plainFont.getHeight()) / 2;
            // The loop reads entries 0 to 11, so the satellite array must hold at least 12.
            // Satellites with no signal are skipped, active ones are shaded 0xFFFF and the rest
            // 0x8080.
            for (int sat = 0; sat < 12; sat++)
                if (satellites[sat].getSignalStrength() > 0) {
                    point = satellites[sat].project(this, heading, false);
                    graphics.setColor(satellites[sat].isActive() ? 0xFFFF : 0x8080);
                    graphics.fillRoundRect(point.x - halfSize, point.y - halfSize, halfSize << 1, halfSize << 1, 8,
                                           8);
                    graphics.setColor(0);
                    graphics.drawString(Integer.toString(satellites[sat].getPrn()), point.x,
                                        point.y - plainFont.getHeight() / 2, 0x11);
                }

            if (gpsReader.hasFix() && gpsReader.ready) {
                graphics.setColor(0);
                // Anchor 24 is TOP|RIGHT, so the number of satellites in use sits against the right edge.
                graphics.drawString(Integer.toString(gpsReader.getSatellitesInUse()), getWidth(), 10, 24);
            }
            // Status dot: dark green for exactly 3 satellites in use, bright green above 3, and red for
            // fewer or no ready fix.
            if (gpsReader.hasFix() && gpsReader.ready) {
                if (gpsReader.getSatellitesInUse() >= 3) {
                    if (gpsReader.getSatellitesInUse() == 3) {
                        graphics.setColor(0x2A7E28);
                    } else {
                        graphics.setColor(0xFF00);
                    }
                } else {
                    graphics.setColor(0xff0000);
                }
            } else {
                graphics.setColor(0xff0000);
            }
            // A 10-pixel dot in the top-right corner, filled with the status colour chosen above
            // and outlined in black.
            graphics.fillArc(getWidth() - 10, 0, 10, 10, 0, 360);
            graphics.setColor(0);
            graphics.drawArc(getWidth() - 10, 0, 10, 10, 0, 360);
        }
    }
}
