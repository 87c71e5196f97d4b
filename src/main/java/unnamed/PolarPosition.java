/*
 * Holds an azimuth and an elevation as FieldElement values and turns them into a ScreenPoint.
 * Values set as ints are wrapped in new FieldElements, and the getters give them back as ints.
 * project() works out the circle from the canvas on its first call and reuses it on later calls.
 * The azimuth is made relative to a given heading before it is placed on that circle.
 */
package unnamed;

import com.alnoza.leoLive.GpsTrackLive;

import javax.microedition.lcdui.Canvas;

/**
 * Projects an azimuth and an elevation onto a circle centred in the usable
 * part of the screen.
 */
public class PolarPosition {
    
    private FieldElement azimuth;
    private FieldElement elevation;
    
    /**
     * A centerX of 0 means the circle is not worked out yet. Once it is set, later changes to the
     * canvas size have no effect on this object.
     */
    private int centerX = 0;
    private int centerY = 0;
    private int radius  = 0;
    
    public PolarPosition() {
        this.azimuth = new FieldElement(0L);
        this.elevation  = new FieldElement(0L);
    }

    public PolarPosition(int azimuth, int elevation) {
        this.azimuth = new FieldElement(azimuth);
        this.elevation  = new FieldElement(elevation);
    }
        
    public PolarPosition(FieldElement azimuth, FieldElement elevation) {
        this.azimuth = azimuth;
        this.elevation  = elevation;
    }
    
    public final int getAzimuth() {
        return (int) FieldElement.reduce(this.azimuth).toLong();
    }
    
    public final int getElevation() {
        return (int) FieldElement.reduce(this.elevation).toLong();
    }
    
    public final void setAzimuth(int azimuth) {
        this.azimuth = new FieldElement(azimuth);
    }
    
    public final void setElevation(int elevation) {
        this.elevation = new FieldElement(elevation);
    }
    
    /**
     * Projects an angle into polar coordinate space. The circle's radius is the
     * smaller half-extent of the screen, leaving out the reserved bottom bar.
     */
    public final ScreenPoint project(Canvas canvas, int finalHeading, boolean spin) {
        if (this.centerX == 0) {
            this.centerX = canvas.getWidth() / 2;
            this.centerY = (canvas.getHeight() - GpsTrackLive.getSettings().bottomBarHeight) / 2;
            this.radius  = Math.min(this.centerX, this.centerY);
        }
        ScreenPoint point = new ScreenPoint();
        
        // The distance from the centre is (90 - elevation) / 90 of the radius, so 90 lands at the
        // centre and 0 on the rim. For example, radius 100 and elevation 30 give 66.67.
        FieldElement r = (new FieldElement(90L)).subtract(this.elevation).divide(90L).multiply(this.radius);
        // The azimuth is taken relative to finalHeading and then turned into a screen angle by
        // FieldElement.bearingToScreenAngle.
        FieldElement heading = FieldElement.bearingToScreenAngle(this.azimuth.subtract(new FieldElement(finalHeading))); 
        
        point.x = (int) FieldElement.cos(heading).multiply(r).toLong() +  this.centerX;
        
        // The sine term is negated because screen y grows downward.
        point.y = (int) FieldElement.sin(heading).multiply(r).negate().toLong() + this.centerY;
        
        return point;
    }

}
