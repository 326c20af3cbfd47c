/*
 * Holds one ride request or trip as a mutable bean: setters store values and getters return them,
 * and only getChildSeatCount and isDestinationSet do any work of their own. Locations live in
 * several shapes: Google Maps LatLng for pickup and destination, doubles for the start point and
 * strings for the destination coordinates, and nothing keeps these in step. Intermediate stops are
 * held as a raw org.json JSONArray. Primitive fields read 0, 0.0 or false and object fields read
 * null until a setter runs.
 */
package app.model;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;

public class RideRequest {
    private String id;
    private boolean isAccepted;
    /**
     * Public as well as reachable through isScheduled and setScheduled, so code may change it
     * directly without going through the setter.
     */
    public boolean isScheduled;

    /**
     * Rider and customer identities are separate field pairs with separate setters, and setting
     * one never fills the other.
     */
    private String riderId;
    private String riderName;

    private String customerId;
    private String customerName;

    private String driverId;
    private String currency;

    /**
     * Status and payment codes are plain ints, stored without validation and read as 0 until set.
     */
    private int requestStatus;
    private int paymentStatus;
    private String paymentId;
    private String cardToken;

    /**
     * Amounts are doubles, so sums of them carry binary rounding and need formatting before
     * display. For example, 0.1 + 0.2 gives 0.30000000000000004.
     */
    private double fareAmount;
    private double tipAmount;
    /**
     * Public, so tollAmount can be changed without setTollAmount; the same holds for distanceFare.
     */
    public double tollAmount;
    private double surgeMultiplier;
    private double timeRate;
    private double distanceRate;
    private double estimatedDistance;
    private int etaMinutes;
    public double distanceFare;
    private double rideDuration;

    /**
     * LatLng is immutable, so sharing the stored reference cannot let another holder alter this
     * point.
     */
    private LatLng pickupLatLng;

    private LatLng destinationLatLng;
    private String destinationAddress;
    private String destinationNote;

    /**
     * Stored by reference: getStops returns the same JSONArray, so edits made through it, or
     * through the array the caller passed to setStops, show up here.
     */
    private JSONArray stops;
    private String stopAddress;

    /**
     * Dates and times are kept as the strings given, with no parsing or time zone handling here.
     */
    private String requestDate;
    private String pickupTime;

    private int vehicleTypeId;
    private int luggageCount;
    private int childSeatCount;

    private String promoCode;
    private String notes;
    private String cancelReason;
    private String remarks;
    private int cancelCount;
    private int waitingTime;
    private String statusText;

    private String vehiclePlate;
    private String serviceCode;
    private String serviceName;
    private String receiptUrl;

    private int zoneId;
    private String zoneName;
    private int tripType;

    /**
     * Primitive doubles, so an unset start reads as 0.0, 0.0 and cannot be told apart from a real
     * point at latitude 0, longitude 0.
     */
    private double startLatitude;
    private double startLongitude;

    // Live dispatcher trip (ResponseParser.parseTripDetail) and history detail values.
    private String rideMinutes;
    private int userOfferPrice;
    private String countryPhoneCode;
    private String phone;
    private String waitingTimeStartAfterMinute;
    private double waitingTimePrice;
    private int waitingTimeSeconds;
    private double total;
    private double promoPayment;
    private double referralPayment;
    private double totalAfterSurgeFees;
    private int isTripEnd;
    private boolean tipEnabled;
    private int paymentMode;
    private String providerId;
    /**
     * Kept apart from requestStatus; each has its own setter and neither updates the other.
     */
    private int tripStatus;
    private int userRatingStatus;
    private int unit;
    private double cancellationFee;
    /**
     * Kept as text exactly as set, separately from destinationLatLng, so setting one leaves the
     * other as it was.
     */
    private String destinationLatitude;
    private String destinationLongitude;
    private int isPromoUsed;
    private int bookingType;

    /**
     * Formats the count as decimal text, so 2 gives "2" and an unset count gives "0";
     * getChildSeatCountValue returns the same field as an int.
     */
    public String getChildSeatCount() {
        return String.valueOf(this.childSeatCount);
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public double getEstimatedDistance() {
        return this.estimatedDistance;
    }

    public void setVehiclePlate(String vehiclePlate) {
        this.vehiclePlate = vehiclePlate;
    }

    /**
     * Null until setDestinationLatLng runs; destinationLatitude and destinationLongitude are not
     * derived from it.
     */
    public LatLng getDestinationLatLng() {
        return this.destinationLatLng;
    }

    public void setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
    }

    public String getCustomerId() {
        return this.customerId;
    }

    public void setEstimatedDistance(double rideDistance) {
        this.estimatedDistance = rideDistance;
    }

    public double getStartLatitude() {
        return this.startLatitude;
    }

    public void setScheduled(boolean scheduled) {
        isScheduled = scheduled;
    }

    public double getStartLongitude() {
        return this.startLongitude;
    }

    public void setDestinationLatLng(LatLng destinationLatLng) {
        this.destinationLatLng = destinationLatLng;
    }

    /**
     * Null until setStops runs; callers iterating it must check first.
     */
    public JSONArray getStops() {
        return this.stops;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public double getFareAmount() {
        return this.fareAmount;
    }

    public void setStartLatitude(double startLatitude) {
        this.startLatitude = startLatitude;
    }

    public double getTimeRate() {
        return this.timeRate;
    }

    public void setStartLongitude(double startLongitude) {
        this.startLongitude = startLongitude;
    }

    public int getVehicleTypeId() {
        return this.vehicleTypeId;
    }

    public void setStops(JSONArray stops) {
        this.stops = stops;
    }

    public String getDestinationAddress() {
        return this.destinationAddress;
    }

    public void setAccepted(boolean accepted) {
        isAccepted = accepted;
    }

    public String getStopAddress() {
        return this.stopAddress;
    }

    public void setFareAmount(double fareAmount) {
        this.fareAmount = fareAmount;
    }

    public String getCustomerName() {
        return this.customerName;
    }

    public void setTipAmount(double tipAmount) {
        this.tipAmount = tipAmount;
    }

    public String getPaymentId() {
        return this.paymentId;
    }

    public void setVehicleTypeId(int vehicleTypeId) {
        this.vehicleTypeId = vehicleTypeId;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public String getNotes() {
        return this.notes;
    }

    public void setStopAddress(String stopAddress) {
        this.stopAddress = stopAddress;
    }

    public String getPromoCode() {
        return this.promoCode;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getStatusText() {
        return this.statusText;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getRequestDate() {
        return this.requestDate;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public int getRequestStatus() {
        return this.requestStatus;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public double getDistanceFare() {
        return this.distanceFare;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public boolean isScheduled() {
        return this.isScheduled;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public boolean isAccepted() {
        return this.isAccepted;
    }

    public void setRequestDate(String requestDate) {
        this.requestDate = requestDate;
    }

    public void setUnusedFee6(double fareAmount) {
        this.rideDuration = fareAmount;
    }

    public void setUnusedText10(String text) {
    }

    public void setRiderName(String riderName) {
        this.riderName = riderName;
    }

    public void setRequestStatus(int requestStatus) {
        this.requestStatus = requestStatus;
    }

    public void setRiderId(String riderId) {
        this.riderId = riderId;
    }

    public void setDistanceFare(double distanceFare) {
        this.distanceFare = distanceFare;
    }

    public double getRideDuration() {
        return this.rideDuration;
    }

    public void setDestinationNote(String destinationNote) {
        this.destinationNote = destinationNote;
    }

    public void setUnusedText11(String text) {
    }

    public String getRiderName() {
        return this.riderName;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getRiderId() {
        return this.riderId;
    }

    public void setPickupLatLng(LatLng pickupLatLng) {
        this.pickupLatLng = pickupLatLng;
    }

    public String getDriverId() {
        return this.driverId;
    }

    public void setTollAmount(double tollAmount) {
        this.tollAmount = tollAmount;
    }

    public String getCurrency() {
        return this.currency;
    }

    public void setUnusedFee7(double amount) {
    }

    /**
     * Null until setPickupLatLng runs.
     */
    public LatLng getPickupLatLng() {
        return this.pickupLatLng;
    }

    /**
     * Whole minutes only, so a caller holding a fractional estimate must round it before storing.
     */
    public void setEtaMinutes(int etaMinutes) {
        this.etaMinutes = etaMinutes;
    }

    public double getTollAmount() {
        return this.tollAmount;
    }

    public void setWaitingTime(int waitingTime) {
        this.waitingTime = waitingTime;
    }

    public int getEtaMinutes() {
        return this.etaMinutes;
    }

    public void setLuggageCount(int luggageCount) {
        this.luggageCount = luggageCount;
    }

    public int getWaitingTime() {
        return this.waitingTime;
    }

    public void setChildSeatCount(int childSeatCount) {
        this.childSeatCount = childSeatCount;
    }

    public int getLuggageCount() {
        return this.luggageCount;
    }

    public void setSurgeMultiplier(double amount) {
        this.surgeMultiplier = amount;
    }

    public int getChildSeatCountValue() {
        return this.childSeatCount;
    }

    public void setUnusedCount2(int amount) {
    }

    public double getSurgeMultiplier() {
        return this.surgeMultiplier;
    }

    public void setUnusedCount3(int amount) {
    }


    public int getCancelCount() {
        return this.cancelCount;
    }

    public void setCancelCount(int cancelCount) {
        this.cancelCount = cancelCount;
    }

    public int getZoneId() {
        return this.zoneId;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    public int getPaymentStatus() {
        return this.paymentStatus;
    }

    public void setPaymentStatus(int paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public int getTripType() {
        return this.tripType;
    }

    public void setUnusedText8(String text) {
    }

    public String getReceiptUrl() {
        return this.receiptUrl;
    }

    public void setTripType(int tripType) {
        this.tripType = tripType;
    }

    public double getDistanceRate() {
        return this.distanceRate;
    }

    public void setReceiptUrl(String receiptUrl) {
        this.receiptUrl = receiptUrl;
    }

    /**
     * Reads the same timeRate field as getTimeRate.
     */
    public double getTimeRateValue() {
        return this.timeRate;
    }

    public void setDistanceRate(double distanceRate) {
        this.distanceRate = distanceRate;
    }

    public void setTimeRate(double timeRate) {
        this.timeRate = timeRate;
    }

    public String getRemarks() {
        return this.remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getCardToken() {
        return this.cardToken;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public String getServiceCode() {
        return this.serviceCode;
    }

    public void setUnusedText9(String text) {
    }

    public String getCancelReason() {
        return this.cancelReason;
    }

    /**
     * Returns the value stored by setDestinationNote or setDestinationNote2, null if never set.
     */
    public String getDestinationNote() {
        return this.destinationNote;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getZoneName() {
        return this.zoneName;
    }

    /**
     * The only writer of cancelReason, which getCancelReason returns.
     */
    public void setCancelReason2(String reason) {
        this.cancelReason = reason;
    }

    public String getVehiclePlate() {
        return this.vehiclePlate;
    }

    /**
     * Writes the same field as setDestinationNote, so whichever of the two runs last decides what
     * getDestinationNote returns.
     */
    public void setDestinationNote2(String note) {
        this.destinationNote = note;
    }

    public String getRideMinutes() {
        return this.rideMinutes;
    }

    public void setRideMinutes(String rideMinutes) {
        this.rideMinutes = rideMinutes;
    }

    public void setUserOfferPrice(int userOfferPrice) {
        this.userOfferPrice = userOfferPrice;
    }

    public String getCountryPhoneCode() {
        return this.countryPhoneCode;
    }

    public void setCountryPhoneCode(String countryPhoneCode) {
        this.countryPhoneCode = countryPhoneCode;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setWaitingTimeStartAfterMinute(String waitingTimeStartAfterMinute) {
        this.waitingTimeStartAfterMinute = waitingTimeStartAfterMinute;
    }

    public double getWaitingTimePrice() {
        return this.waitingTimePrice;
    }

    public void setWaitingTimePrice(double waitingTimePrice) {
        this.waitingTimePrice = waitingTimePrice;
    }

    public int getWaitingTimeSeconds() {
        return this.waitingTimeSeconds;
    }

    /**
     * Separate from waitingTime; both are ints with their own setters, and neither updates the
     * other.
     */
    public void setWaitingTimeSeconds(int waitingTimeSeconds) {
        this.waitingTimeSeconds = waitingTimeSeconds;
    }

    /**
     * total, totalAfterSurgeFees, promoPayment and referralPayment are stored independently, and
     * nothing here derives one from the others.
     */
    public double getTotal() {
        return this.total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getPromoPayment() {
        return this.promoPayment;
    }

    public void setPromoPayment(double promoPayment) {
        this.promoPayment = promoPayment;
    }

    public double getReferralPayment() {
        return this.referralPayment;
    }

    public void setReferralPayment(double referralPayment) {
        this.referralPayment = referralPayment;
    }

    public double getTotalAfterSurgeFees() {
        return this.totalAfterSurgeFees;
    }

    public void setTotalAfterSurgeFees(double totalAfterSurgeFees) {
        this.totalAfterSurgeFees = totalAfterSurgeFees;
    }

    public void setIsTripEnd(int isTripEnd) {
        this.isTripEnd = isTripEnd;
    }

    /**
     * False until setTipEnabled(true) runs.
     */
    public boolean isTipEnabled() {
        return this.tipEnabled;
    }

    public void setTipEnabled(boolean tipEnabled) {
        this.tipEnabled = tipEnabled;
    }

    public int getPaymentMode() {
        return this.paymentMode;
    }

    public void setPaymentMode(int paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getProviderId() {
        return this.providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public int getTripStatus() {
        return this.tripStatus;
    }

    public void setTripStatus(int tripStatus) {
        this.tripStatus = tripStatus;
    }

    public int getUserRatingStatus() {
        return this.userRatingStatus;
    }

    public void setUserRatingStatus(int userRatingStatus) {
        this.userRatingStatus = userRatingStatus;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getUnit() {
        return this.unit;
    }

    public double getCancellationFee() {
        return this.cancellationFee;
    }

    public void setCancellationFee(double cancellationFee) {
        this.cancellationFee = cancellationFee;
    }

    /**
     * Returns the stored text, which may be null or the literal "null". Double.parseDouble("null")
     * throws NumberFormatException, so check isDestinationSet before parsing.
     */
    public String getDestinationLatitude() {
        return this.destinationLatitude;
    }

    public void setDestinationLatitude(String destinationLatitude) {
        this.destinationLatitude = destinationLatitude;
    }

    /**
     * isDestinationSet tests only the latitude, so this value is not checked by it.
     */
    public String getDestinationLongitude() {
        return this.destinationLongitude;
    }

    public void setDestinationLongitude(String destinationLongitude) {
        this.destinationLongitude = destinationLongitude;
    }

    public int getIsPromoUsed() {
        return this.isPromoUsed;
    }

    public void setIsPromoUsed(int isPromoUsed) {
        this.isPromoUsed = isPromoUsed;
    }

    public int getBookingType() {
        return this.bookingType;
    }

    public void setBookingType(int bookingType) {
        this.bookingType = bookingType;
    }

    /**
     * Whether the trip has a destination: its latitude arrives as the text "null" when it has none.
     */
    public boolean isDestinationSet() {
        // The null test runs first, so equals is never called on a null reference. For example,
        // "24.5" gives true, while null or "null" gives false.
        return this.destinationLatitude != null && !this.destinationLatitude.equals("null");
    }
}
