package unnamed;

/** Receives what a LocationSource reports, on the source's own thread. */
public interface LocationListener {

    /** A new sample; an invalid one carries no coordinate. */
    void onFix( GpsFix fix );

    /** 1 available, 2 temporarily unavailable, 3 out of service. */
    void onState( int state );
}
