// Stand-in for JSR-179 (Location API) javax.microedition.location.Criteria: the members the app
// sets and the stand-in GPS reads, with the spec's constant values.
package javax.microedition.location;

/** What a location provider must offer; LocationProvider.getInstance picks a provider by it. */
public class Criteria {
    public static final int NO_REQUIREMENT = 0;
    public static final int POWER_USAGE_LOW = 1;
    public static final int POWER_USAGE_MEDIUM = 2;
    public static final int POWER_USAGE_HIGH = 3;

    private boolean altitudeRequired = false;
    private boolean speedAndCourseRequired = false;

    public Criteria() {
    }

    /**
     * Checked, then dropped; JSR-179 keeps the level for getPreferredPowerConsumption.
     */
    public void setPreferredPowerConsumption(int level) {
        if (level < NO_REQUIREMENT || level > POWER_USAGE_HIGH) {
            throw new IllegalArgumentException("power consumption level " + level);
        }
    }

    public boolean isAltitudeRequired() {
        return altitudeRequired;
    }

    public void setAltitudeRequired(boolean altitudeRequired) {
        this.altitudeRequired = altitudeRequired;
    }

    public boolean isSpeedAndCourseRequired() {
        return speedAndCourseRequired;
    }

    public void setSpeedAndCourseRequired(boolean speedAndCourseRequired) {
        this.speedAndCourseRequired = speedAndCourseRequired;
    }
}
