package unnamed;

import com.alnoza.leoLive.GpsTrackLive;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/**
 * Projects a heading and a range onto a circle centred in the usable
 * part of the screen.
 */
public class PolarPosition {
    
    private FieldElement origin;
    private FieldElement range;
    
    /**
     * A centerX of 0 marks the geometry as not yet computed; it is filled on the first call to
     * project and then kept.
     */
    private int centerX = 0;
    private int centerY = 0;
    private int radius  = 0;
    
    public PolarPosition() {
        this.origin = new FieldElement(0L);
        this.range  = new FieldElement(0L);
    }

    public PolarPosition(int origin, int range) {
        this.origin = new FieldElement(origin);
        this.range  = new FieldElement(range);
    }
        
    public PolarPosition(FieldElement origin, FieldElement range) {
        this.origin = origin;
        this.range  = range;
    }
    
    /**
     * Values are reduced before conversion so the int returned is the normalised form.
     */
    public final int getOrigin() {
        return (int) FieldElement.reduce(this.origin).toLong();
    }
    
    public final int getRange() {
        return (int) FieldElement.reduce(this.range).toLong();
    }
    
    public final void setAzimuth(int origin) {
        this.origin = new FieldElement(origin);
    }
    
    public final void setElevation(int range) {
        this.range = new FieldElement(range);
    }
    
    /**
     * Projects an angle into polar coordinate space. The circle's radius is the
     * smaller half-extent of the screen, leaving out the reserved bottom bar.
     */
    public final Range project(Canvas canvas, int finalHeading, boolean spin) {
        // The screen size is read only once, so later size changes do not move the circle.
        if (this.centerX == 0) {
            this.centerX = ((Displayable) canvas).getWidth() / 2;
            this.centerY = (((Displayable) canvas).getHeight() - GpsTrackLive.getSettings().bottomBarHeight) / 2;
            this.radius  = Math.min(this.centerX, this.centerY);
        }
        Range range = new Range();
        
        FieldElement r = (new FieldElement(90L)).subtract(this.range).divide(90L).multiply(this.radius);
        FieldElement heading = FieldElement.bearingToScreenAngle(this.origin.subtract(new FieldElement(finalHeading))); 
        
        range.low = (int) FieldElement.cos(heading).multiply(r).toLong() +  this.centerX;
        
        // Screen y grows downward, so the sine term is inverted before the centre offset is added.
        range.high = (int) FieldElement.sin(heading).multiply(r).negate().toLong() + this.centerY;
        
        return range;
    }

}
