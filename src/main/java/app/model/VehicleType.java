/*
 * Holds one vehicle type's data, mostly filled through setters. Several getters read fields under
 * different names. Two public fields are written directly by callers: the selection flag and the
 * fare estimate, which getPrice turns into a plain number.
 */
package app.model;

/**
 * A vehicle type of the city with its rates; the map screen marks the selected one and puts its fare estimate here.
 */
public class VehicleType {
    /**
     * Public with no setter; callers flip it directly to mark the chosen type.
     */
    public boolean isSelected;
    /**
     * Boxed so that null can mean no estimate has arrived yet.
     */
    public Double estimatedFare;
    /**
     * Set by setVehicleTypeId and read by getId, and kept apart from typeId.
     */
    private String id;
    private String typeId;
    private String typeName;
    private String description;
    private String typeImageUrl;
    /**
     * Read through getMapPinImage.
     */
    private String mapPinImageUrl;
    private String typeImageUrlSelect;
    private double basePrice;
    private int basePriceDistance;
    private double pricePerUnitDistance;
    /**
     * Read through getPricePerUnitTime.
     */
    private double priceForTotalTime;
    private double minFare;
    private double tax;
    private double cancellationFee;
    private String currency;
    /**
     * The surge start and end hours are kept as the text they were set with; any parsing is up to
     * whoever reads them.
     */
    private String surgeStartHour;
    private String surgeEndHour;
    /**
     * Read through isSurgeHours.
     */
    private boolean surgeHours;
    /**
     * A string, not a number, so it must be parsed before any arithmetic.
     */
    private String surgeMultiplier;
    private int maxSpace;
    private String createdAt;
    private String updatedAt;
    private double priceForWaitingTime;
    private double providerProfit;
    /**
     * An int code stored as given; AppUtils.getUnitName reads such codes with 1 as kilometres and
     * any other value as miles.
     */
    private int unit;

    public void setVehicleTypeId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setTypeImageUrl(String typeImageUrl) {
        this.typeImageUrl = typeImageUrl;
    }

    public String getTypeImageUrl() {
        return typeImageUrl;
    }

    public void setMapPinImageUrl(String mapPinImageUrl) {
        this.mapPinImageUrl = mapPinImageUrl;
    }

    public String getMapPinImage() {
        return mapPinImageUrl;
    }

    public void setTypeImageUrlSelect(String typeImageUrlSelect) {
        this.typeImageUrlSelect = typeImageUrlSelect;
    }

    public void setBasePrice(double basePrice) {
        this.basePrice = basePrice;
    }

    public double getBasePrice() {
        return basePrice;
    }

    public void setBasePriceDistance(int basePriceDistance) {
        this.basePriceDistance = basePriceDistance;
    }

    public int getBasePriceDistance() {
        return basePriceDistance;
    }

    public void setPricePerUnitDistance(double pricePerUnitDistance) {
        this.pricePerUnitDistance = pricePerUnitDistance;
    }

    public double getPricePerUnitDistance() {
        return pricePerUnitDistance;
    }

    public void setPriceForTotalTime(double priceForTotalTime) {
        this.priceForTotalTime = priceForTotalTime;
    }

    public double getPricePerUnitTime() {
        return priceForTotalTime;
    }

    public void setMinFare(double minFare) {
        this.minFare = minFare;
    }

    public double getMinFare() {
        return minFare;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public double getTax() {
        return tax;
    }

    public void setCancellationFee(double cancellationFee) {
        this.cancellationFee = cancellationFee;
    }

    public double getCancellationFee() {
        return cancellationFee;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public void setSurgeStartHour(String surgeStartHour) {
        this.surgeStartHour = surgeStartHour;
    }

    public String getSurgeStartHour() {
        return surgeStartHour;
    }

    public void setSurgeEndHour(String surgeEndHour) {
        this.surgeEndHour = surgeEndHour;
    }

    public String getSurgeEndHour() {
        return surgeEndHour;
    }

    public void setSurgeHours(boolean surgeHours) {
        this.surgeHours = surgeHours;
    }

    public boolean isSurgeHours() {
        return surgeHours;
    }

    public void setSurgeMultiplier(String surgeMultiplier) {
        this.surgeMultiplier = surgeMultiplier;
    }

    public String getSurgeMultiplier() {
        return surgeMultiplier;
    }

    public void setMaxSpace(int maxSpace) {
        this.maxSpace = maxSpace;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setPriceForWaitingTime(double priceForWaitingTime) {
        this.priceForWaitingTime = priceForWaitingTime;
    }

    public void setProviderProfit(double providerProfit) {
        this.providerProfit = providerProfit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    /**
     * The fare estimated for the current trip, 0 until an estimate arrives.
     */
    public double getPrice() {
        // Checking for null avoids a NullPointerException when unboxing: null gives 0.0 and 12.5
        // gives 12.5. A real zero fare and a missing estimate both read as 0.
        return estimatedFare == null ? 0 : estimatedFare;
    }
}
