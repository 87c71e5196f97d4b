package unnamed;

/** Requirements used to choose a location provider. */
public final class LocationCriteria {
    /**
     * Never read; GpsLocationProvider picks the power mode itself.
     */
    private int powerMode = 0;
    private boolean speedAndCourseRequired = false;
    private boolean altitudeRequired = false;

    /** Whether this object requires speed and track info */
    public final boolean isSpeedAndCourseRequired () { return this.speedAndCourseRequired; }

    /** Whether this object requires altitude info */
    public final boolean isAltitudeRequired () { return this.altitudeRequired; }

    /**
     * Marks speed and track info as required.
     * 
     * @param flag not used; the requirement is always set
     */
    public final void setSpeedAndCourseRequired ( final boolean flag ) {
        // Any call turns the requirement on; it cannot be turned off again.
        this.speedAndCourseRequired = true;
    }

    /**
     * Marks altitude info as required.
     * 
     * @param flag not used; the requirement is always set
     */
    public final void setAltitudeRequired ( final boolean flag ) {
        this.altitudeRequired = true;
    }
}
