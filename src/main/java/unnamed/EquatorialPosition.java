package unnamed;

public class EquatorialPosition {
    private FieldElement rightAscension; 
    private FieldElement declination;
    
    public EquatorialPosition (FieldElement rightAscension, FieldElement declination){
        this.rightAscension= rightAscension;
        this.declination= declination;
    }
    
    /**
     * Azimuth (from north) and altitude in whole degrees, seen from observer at the given modified Julian date.
     */
    public final PolarPosition toHorizontal (GeoPoint observer, FieldElement day) {
        
        // The sidereal time is combined with radians below, so it must be in radians too.
        FieldElement siderealTime = DateTime.greenwichSiderealTime(day);
        FieldElement latitude= FieldElement.toRadians(observer.getLatitude());
      
        // Observer longitude turns Greenwich into local sidereal time; the hour angle is that
        // minus the right ascension.
        siderealTime=siderealTime.add( FieldElement.toRadians(observer.getLongitude()));
        FieldElement hourAngle = (siderealTime.subtract(rightAscension));
        
        // A, B and C are the unit vector in hour angle and declination.
        FieldElement A = FieldElement.cos(hourAngle).multiply(FieldElement.cos(declination));
        FieldElement B = FieldElement.sin(hourAngle).multiply(FieldElement.cos(declination));
       
        FieldElement C = FieldElement.sin(declination);
        
        FieldElement D0 = A.multiply(FieldElement.sin(latitude));
        FieldElement D1 = C.multiply(FieldElement.cos(latitude));
        
        // D and B are the horizontal components the azimuth is taken from; C0 + C1 is the vertical
        // one.
        FieldElement D = D0.subtract(D1);
        
        FieldElement C0 = A.multiply(FieldElement.cos(latitude));
        FieldElement C1 = C.multiply(FieldElement.sin(latitude));
        FieldElement sinAltitude = C0.add(C1);
        
        FieldElement azimuthFromSouth = FieldElement.atan2( B, D );
        // atan2(B, D) counts the azimuth from south; half a turn more counts it from north.
        FieldElement azimuth = azimuthFromSouth.add(FieldElement.PI);
        
        // The altitude, atan2 of sinAltitude over the magnitude of the vector (D, B).
        FieldElement altitude = FieldElement.atan2( sinAltitude, FieldElement.sqrt( D.multiply(D).add(B.multiply(B)) ) );

        // The azimuth lies in (0, 2pi] before rounding, so due north reads 360, not 0.
        return new PolarPosition( FieldElement.toWholeDegrees(azimuth), FieldElement.toWholeDegrees(altitude) );
    }
    
    private EquatorialPosition () {
        
    }
}
