package unnamed;

public class CurveMath {
    private FieldElement curveA; 
    private FieldElement curveB;
    
    public CurveMath (FieldElement curveA, FieldElement curveB){
        this.curveA= curveA;
        this.curveB= curveB;
    }
    
    /**
     * Azimuth (from north) and altitude in whole degrees, seen from P at the given modified Julian date.
     */
    public final PolarPosition toHorizontal (GeoPoint P, FieldElement day) {
        
        // Uses the day converted by fromJulianDate plus P's longitude as the first coordinate and
        // P's latitude as the second.
        FieldElement tempLatitude = DateTime.fromJulianDate(day);
        FieldElement tempLongitude= FieldElement.toRadians(P.getLatitude());
      
        tempLatitude=tempLatitude.add( FieldElement.toRadians(P.getLongitude()));
        FieldElement m = (tempLatitude.subtract(curveA));
        
        FieldElement A = FieldElement.cos(m).multiply(FieldElement.cos(curveB));
        FieldElement B = FieldElement.sin(m).multiply(FieldElement.cos(curveB));
       
        FieldElement C = FieldElement.sin(curveB);
        
        FieldElement D0 = A.multiply(FieldElement.sin(tempLongitude));
        FieldElement D1 = C.multiply(FieldElement.cos(tempLongitude));
        
        FieldElement D = D0.subtract(D1);
        
        FieldElement C0 = A.multiply(FieldElement.cos(tempLongitude));
        FieldElement C1 = C.multiply(FieldElement.sin(tempLongitude));
        FieldElement C_ = C0.add(C1);
        
        new PolarPosition(0,0);
        
        FieldElement sumD = FieldElement.atan2( B, D );
        // atan2(B, D) counts the azimuth from south; half a turn more counts it from north.
        FieldElement x = sumD.add(FieldElement.PI);
        
        // y is the altitude, atan2 of C_ over the magnitude of the vector (D, B).
        FieldElement y = FieldElement.atan2( C_, FieldElement.sqrt( D.multiply(D).add(B.multiply(B)) ) );

        return new PolarPosition( FieldElement.toWholeDegrees(x), FieldElement.toWholeDegrees(y) );
    }
    
    private CurveMath () {
        
    }
}
