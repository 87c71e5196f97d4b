/*
 * Computes low-precision ecliptic positions of the sun and the moon from a day number, using
 * FieldElement arithmetic throughout. Both methods subtract DateTime.EPOCH and divide by
 * DateTime.DAYS_PER_CENTURY to get centuries. Each angle's base plus rate times centuries is
 * reduced to a fraction of a turn with frac, then scaled by two pi to radians. Periodic
 * corrections are summed in arcseconds and converted back using the arcseconds-per-turn or
 * arcseconds-per-radian constants. The sun's first coordinate is always zero; the moon's comes
 * from a second series.
 */
package unnamed;

// Astronomical constants and algorithms
public final class SunMoonCalc {
    /**
     * Per-century rate and base, in turns, of the mean anomaly used by both methods; the rate
     * times centuries is added to the base before frac.
     */
    private static final FieldElement sunAnomalyRate = new FieldElement(99997361L, -6L);
    private static final FieldElement sunAnomalyBase = new FieldElement(993133L, -6L);
    /**
     * Base, in turns, added to the sun's longitude before the arcsecond corrections.
     */
    private static final FieldElement eclipticLongitudeBase = new FieldElement(7859453L, -7L);
    /**
     * Arcsecond coefficients of sin(M) and sin(2M) in the sun's longitude, where M is the mean
     * anomaly in radians.
     */
    private static final FieldElement nutationTermF = new FieldElement(6893L);
    private static final FieldElement nutationTermG = new FieldElement(72L);
    private static final FieldElement twoFactor = new FieldElement(2L);
    /**
     * Multiplied by centuries and added to the sun's arcsecond corrections before they are divided
     * by the turn size.
     */
    private static final FieldElement obliquityBase = new FieldElement(61912L, -1L);
    /**
     * Arcseconds in a full turn, 360 times 3600. Dividing by it turns arcseconds into turns, so
     * 3600 arcseconds become 1/360 of a turn.
     */
    private static final FieldElement arcsecPerTurn = new FieldElement(1296000L);
    /**
     * Base and per-century rate, in turns, of the moon's mean longitude. The pairs that follow do
     * the same for the moon's anomaly, the elongation and the latitude argument.
     */
    private static final FieldElement moonMeanLongitudeBase = new FieldElement(606433L, -6L);
    private static final FieldElement moonMeanLongitudeRate = new FieldElement(1336855225L, -6L);
    private static final FieldElement moonAnomalyBase = new FieldElement(374897L, -6L);
    private static final FieldElement moonAnomalyRate = new FieldElement(132555241L, -5L);
    private static final FieldElement moonElongationBase = new FieldElement(827361L, -6L);
    private static final FieldElement moonElongationRate = new FieldElement(1236853086L, -6L);
    private static final FieldElement moonLatitudeBase = new FieldElement(259086L, -6L);
    private static final FieldElement moonLatitudeRate = new FieldElement(1342227825L, -6L);
    /**
     * From here on, arcsecond coefficients for the moon series. Some appear in more than one sum;
     * refractionTerm, for example, is used in both the longitude series and the latitude angle.
     */
    private static final FieldElement refractionTerm = new FieldElement(412L);
    private static final FieldElement parallaxTerm = new FieldElement(148L);
    private static final FieldElement apparentTermV = new FieldElement(4586L);
    private static final FieldElement apparentTermW = new FieldElement(22640L);
    private static final FieldElement lunarPhaseTermX = new FieldElement(55L);
    private static final FieldElement lunarPhaseTermY = new FieldElement(110L);
    private static final FieldElement lunarPhaseTermZ = new FieldElement(668L);
    private static final FieldElement lunarPhaseTermA = new FieldElement(165L);
    private static final FieldElement lunarPhaseTermB = new FieldElement(192L);
    private static final FieldElement lunarPhaseTermC = new FieldElement(212L);
    private static final FieldElement lunarPhaseTermD = new FieldElement(769L);
    private static final FieldElement lunarPhaseTermE = new FieldElement(206L);
    private static final FieldElement lunarPhaseTermF = new FieldElement(2370L);
    private static final FieldElement lunarPhaseTermG = new FieldElement(125L);
    private static final FieldElement lunarPhaseTermH = new FieldElement(541L);
    /**
     * Arcseconds per radian; dividing an arcsecond sum by it gives radians.
     */
    private static final FieldElement arcsecPerRadian = new FieldElement(2062648062L, -4L);
    private static final FieldElement lunarPhaseTermJ = new FieldElement(25L);
    private static final FieldElement lunarPhaseTermK = new FieldElement(11L);
    private static final FieldElement lunarPhaseTermL = new FieldElement(23L);
    private static final FieldElement lunarPhaseTermM = new FieldElement(21L);
    private static final FieldElement lunarPhaseTermN = new FieldElement(44L);
    private static final FieldElement lunarPhaseTermO = new FieldElement(31L);
    private static final FieldElement lunarPhaseTermP = new FieldElement(526L);
    private static final FieldElement lunarPhaseTermQ = new FieldElement(18520L);

    /**
     * Evaluates only the sun's mean anomaly. Its longitude in turns is the base, plus the anomaly
     * in turns, plus the arcsecond terms divided by the turn size.
     */
    public static EclipticPosition sunPosition(FieldElement decimalDay) {
        decimalDay = decimalDay.subtract(DateTime.EPOCH);
        FieldElement decimalCentury = decimalDay.divide(DateTime.DAYS_PER_CENTURY);
        // frac keeps only the fractional part of the turns, so 1336.25 turns becomes 0.25 turn,
        // which is pi/2 after scaling by TWO_PI.
        FieldElement meanAnomaly = FieldElement.TWO_PI.multiply(FieldElement.frac(
                sunAnomalyBase.add(sunAnomalyRate.multiply(decimalCentury))));

        FieldElement longitudeTurns;
        longitudeTurns = eclipticLongitudeBase.add(meanAnomaly.divide(FieldElement.TWO_PI)).add(
                nutationTermF.multiply(FieldElement.sin(meanAnomaly)).add(nutationTermG.multiply(FieldElement.sin(twoFactor.multiply(meanAnomaly)))).add(
                        obliquityBase.multiply(decimalCentury)).divide(arcsecPerTurn));

        // Reduced to one turn again after the corrections, then scaled to radians.
        FieldElement longitude = FieldElement.TWO_PI.multiply(FieldElement.frac(longitudeTurns));
        // The sun's first coordinate is set to zero, so only its longitude varies.
        return new EclipticPosition(FieldElement.ZERO, longitude);
    }

    /**
     * Works out four angles of the moon's orbit and the sun's anomaly, sums periodic corrections
     * in arcseconds for longitude and latitude, and returns both coordinates in radians.
     */
    public static EclipticPosition moonPosition(FieldElement decimalDay) {
        decimalDay = decimalDay.subtract(DateTime.EPOCH);
        FieldElement decimalCentury = decimalDay.divide(DateTime.DAYS_PER_CENTURY);
        FieldElement meanLongitude = moonMeanLongitudeBase.add(moonMeanLongitudeRate.multiply(
                  decimalCentury));
        // The mean longitude stays in turns, unlike the other angles, because its correction is
        // added later as arcseconds divided by arcsecPerTurn.
        meanLongitude = FieldElement.frac(meanLongitude);
        FieldElement moonAnomaly = FieldElement.TWO_PI.multiply(FieldElement.frac(moonAnomalyBase.add(
                    moonAnomalyRate.multiply(decimalCentury))));
        // The sun's anomaly uses the same constants as sunPosition, so both methods agree on its
        // value.
        FieldElement sunAnomaly = FieldElement.TWO_PI.multiply(FieldElement.frac(sunAnomalyBase.add(
                    sunAnomalyRate.multiply(decimalCentury))));
        FieldElement elongation = FieldElement.TWO_PI.multiply(FieldElement.frac(moonElongationBase.add(
                    moonElongationRate.multiply(decimalCentury))));
        FieldElement latitudeArgument = FieldElement.TWO_PI.multiply(FieldElement.frac(moonLatitudeBase.add(
                    moonLatitudeRate.multiply(decimalCentury))));
        // Longitude corrections in arcseconds. Each term is a coefficient times the sine of a
        // combination of the moon's anomaly, the sun's anomaly, the elongation and the latitude
        // argument.
        FieldElement longitudeSum = apparentTermW.multiply(FieldElement.sin(moonAnomaly)).subtract(apparentTermV.multiply(FieldElement.sin(moonAnomaly.subtract(
                    twoFactor.multiply(elongation))))).add(lunarPhaseTermF.multiply(FieldElement.sin(twoFactor.multiply(
                    elongation)))).add(lunarPhaseTermD.multiply(FieldElement.sin(twoFactor.multiply(moonAnomaly)))).subtract(lunarPhaseTermZ.multiply(FieldElement.sin(
                    sunAnomaly))).subtract(refractionTerm.multiply(FieldElement.sin(twoFactor.multiply(
                    latitudeArgument)))).subtract(lunarPhaseTermC.multiply(FieldElement.sin(twoFactor.multiply(
                    moonAnomaly).subtract(twoFactor.multiply(elongation))))).subtract(lunarPhaseTermE.multiply(FieldElement.sin(
                    moonAnomaly.add(sunAnomaly).subtract(twoFactor.multiply(elongation))))).add(lunarPhaseTermB.multiply(FieldElement.sin(
                    moonAnomaly.add(twoFactor.multiply(elongation))))).subtract(lunarPhaseTermA.multiply(FieldElement.sin(
                    sunAnomaly.subtract(twoFactor.multiply(elongation))))).subtract(lunarPhaseTermG.multiply(FieldElement.sin(
                    elongation))).subtract(lunarPhaseTermY.multiply(FieldElement.sin(moonAnomaly.add(
                    sunAnomaly)))).add(parallaxTerm.multiply(FieldElement.sin(moonAnomaly.subtract(
                    sunAnomaly)))).subtract(lunarPhaseTermX.multiply(FieldElement.sin(twoFactor.multiply(
                    latitudeArgument).subtract(twoFactor.multiply(elongation)))));
        // Dividing by the arcseconds in one radian converts the arcsecond correction into radians.
        FieldElement latitudeAngle = latitudeArgument.add(longitudeSum.add(refractionTerm.multiply(FieldElement.sin(
                    twoFactor.multiply(latitudeArgument)))).add(lunarPhaseTermH.multiply(FieldElement.sin(sunAnomaly))).divide(arcsecPerRadian));
        // Latitude argument minus twice the elongation, reused by several latitude terms.
        FieldElement latitudeOffset = latitudeArgument.subtract(twoFactor.multiply(elongation));
        // Latitude corrections in arcseconds, built on latitudeOffset and on the latitude
        // argument.
        FieldElement latitudeSum = lunarPhaseTermP.negate().multiply(FieldElement.sin(latitudeOffset)).add(lunarPhaseTermN.multiply(
                    FieldElement.sin(moonAnomaly.add(latitudeOffset)))).subtract(lunarPhaseTermO.multiply(FieldElement.sin(
                    moonAnomaly.negate().add(latitudeOffset)))).subtract(lunarPhaseTermL.multiply(FieldElement.sin(sunAnomaly.add(
                    latitudeOffset)))).add(lunarPhaseTermK.multiply(FieldElement.sin(sunAnomaly.negate().add(
                    latitudeOffset)))).subtract(lunarPhaseTermJ.multiply(FieldElement.sin(twoFactor.negate().multiply(moonAnomaly).add(
                    latitudeArgument)))).add(lunarPhaseTermM.multiply(FieldElement.sin(
                    moonAnomaly.negate().add(latitudeArgument))));
        // Mean longitude plus the correction in turns, reduced to one turn and scaled to radians.
        FieldElement longitude = FieldElement.TWO_PI.multiply(FieldElement.frac(meanLongitude.add(
                    longitudeSum.divide(arcsecPerTurn))));
        // lunarPhaseTermQ times the sine of the corrected angle, plus the latitude sum; both are
        // in arcseconds before the conversion below.
        latitudeAngle = lunarPhaseTermQ.multiply(FieldElement.sin(latitudeAngle)).add(latitudeSum);
        latitudeAngle = latitudeAngle.divide(arcsecPerRadian);
        // The first argument is the latitude in radians and the second the longitude in radians.
        return new EclipticPosition(latitudeAngle, longitude);
    }
}
