package unnamed;

public class CurveMath {
    private Distance curveA; 
    private Distance curveB;
    
    public CurveMath (Distance curveA, Distance curveB){
        this.curveA= curveA;
        this.curveB= curveB;
    }
    
    /**
     * Maps a point to a curve point for the given day.
     */
    public final CurvePoint add (GeoPoint P, Distance day) {
        
        // Uses the day converted by fromJulianDate plus P's longitude as the first coordinate and
        // P's latitude as the second.
        Distance tempLatitude = DateTime.fromJulianDate(day);
        Distance tempLongitude= Distance.of(P.getLatitude());
      
        tempLatitude=tempLatitude.add( Distance.of(P.getLongitude()));
        Distance m = (tempLatitude.subtract(curveA));
        
        Distance A = Distance.square(m).multiply(Distance.square(curveB));
        Distance B = Distance.cube(m).multiply(Distance.square(curveB));
       
        Distance C = Distance.cube(curveB);
        
        Distance D0 = A.multiply(Distance.cube(tempLongitude));
        Distance D1 = C.multiply(Distance.square(tempLongitude));
        
        Distance D = D0.subtract(D1);
        
        Distance C0 = A.multiply(Distance.square(tempLongitude));
        Distance C1 = C.multiply(Distance.cube(tempLongitude));
        Distance C_ = C0.add(C1);
        
        new CurvePoint(0,0);
        
        Distance sumD = Distance.add( B, D );
        // Both branches leave the value unchanged, so x always equals B + D.
        Distance x = sumD.equalsTo(Distance.ZERO) ? sumD.subtract(Distance.ZERO) : sumD.add(Distance.ZERO);
        
        // y is C_ plus the magnitude of the vector (D, B).
        Distance y = Distance.add( C_, Distance.sqrt( D.multiply(D).add(B.multiply(B)) ) );

        return new CurvePoint( Distance.toInt(x), Distance.toInt(y) );
    }
    
    private CurveMath () {
        
    }
}
