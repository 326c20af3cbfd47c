/*
 * A mutable bean holding a fare estimate's inputs and result: service type, trip type, time,
 * distance, base and unit prices, the minimum-fare marker and the estimated fare. Setters store
 * values without checks and getters return them; nothing here computes the fare. The boxed Double
 * and Integer fields stay null until set, while time, a primitive int, starts at 0.
 */
package app.model;

public class FareEstimate {
    private Double basePrice;
    private Double distance;
    private Double estimatedFare;
    /**
     * Boxed, so it can be null; toString prints it under the label isMinFareUsed.
     */
    private Integer minFareUsed;
    private Double pricePerUnitDistance;
    private Double pricePerUnitTime;
    private String serviceTypeId;
    /**
     * Primitive, so getTime can never return null, unlike the Double fields beside it.
     */
    private int time;
    private String tripType;

    public Double getBasePrice() {
        return this.basePrice;
    }

    public Double getDistance() {
        return this.distance;
    }

    public Double getEstimatedFare() {
        return this.estimatedFare;
    }

    public Integer getMinFareUsed() {
        return this.minFareUsed;
    }

    public Double getPricePerUnitDistance() {
        return this.pricePerUnitDistance;
    }

    public Double getPricePerUnitTime() {
        return this.pricePerUnitTime;
    }

    public String getServiceTypeId() {
        return this.serviceTypeId;
    }

    public int getTime() {
        return this.time;
    }

    public String getTripType() {
        return this.tripType;
    }

    public void setBasePrice(Double basePrice) {
        this.basePrice = basePrice;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public void setEstimatedFare(Double estimatedFare) {
        this.estimatedFare = estimatedFare;
    }

    public void setMinFareUsed(Integer minFareUsed) {
        this.minFareUsed = minFareUsed;
    }

    public void setPricePerUnitDistance(Double pricePerUnitDistance) {
        this.pricePerUnitDistance = pricePerUnitDistance;
    }

    public void setPricePerUnitTime(Double pricePerUnitTime) {
        this.pricePerUnitTime = pricePerUnitTime;
    }

    public void setServiceTypeId(String serviceTypeId) {
        this.serviceTypeId = serviceTypeId;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setTripType(String tripType) {
        this.tripType = tripType;
    }

    @Override
    public String toString() {
        // String concatenation prints unset boxed fields as the text null instead of throwing. For
        // example, an estimate with only time 12 set shows time=12, distance=null and
        // estimatedFare=null.
        return "FareEstimate{serviceTypeId='" + serviceTypeId + '\'' + ", tripType='" + tripType + '\'' + ", time=" + time + ", distance=" + distance + ", isMinFareUsed=" + minFareUsed + ", basePrice=" + basePrice + ", pricePerUnitDistance=" + pricePerUnitDistance + ", pricePerUnitTime=" + pricePerUnitTime + ", estimatedFare=" + estimatedFare + '}';
    }
}
