package unnamed;

/**
 * Ecliptic latitude and longitude of a body, both in radians.
 */
public final class EclipticPosition {
    // Obliquity of the ecliptic, 23.43929111 degrees, in radians
    private static final FieldElement OBLIQUITY = new FieldElement(409092804222L, -12L);

    private final FieldElement latitude;
    private final FieldElement longitude;

    public EclipticPosition(FieldElement latitude, FieldElement longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final FieldElement getLongitude() {
        return longitude;
    }

    /**
     * The equatorial pair: right ascension and declination in radians, found by turning the
     * ecliptic unit vector about the x axis by the obliquity.
     */
    public final EquatorialPosition toEquatorial() {
        // Ecliptic unit vector: longitude 0 lies on the x axis, and z points to the ecliptic pole.
        FieldElement cosLatitude = FieldElement.cos(latitude);
        FieldElement x = cosLatitude.multiply(FieldElement.cos(longitude));
        FieldElement y = cosLatitude.multiply(FieldElement.sin(longitude));
        FieldElement z = FieldElement.sin(latitude);
        FieldElement cosE = FieldElement.cos(OBLIQUITY);
        FieldElement sinE = FieldElement.sin(OBLIQUITY);
        // Rotation about x by the obliquity; x itself is unchanged.
        FieldElement equatorY = y.multiply(cosE).subtract(z.multiply(sinE));
        FieldElement equatorZ = y.multiply(sinE).add(z.multiply(cosE));
        // Right ascension comes out in (-pi, pi], not [0, 2pi).
        FieldElement rightAscension = FieldElement.atan2(equatorY, x);
        // atan2 against the length in the equator plane keeps the declination in [-pi/2, pi/2]
        // without an asin clamp.
        FieldElement declination = FieldElement.atan2(equatorZ,
                FieldElement.sqrt(x.multiply(x).add(equatorY.multiply(equatorY))));
        return new EquatorialPosition(rightAscension, declination);
    }
}
