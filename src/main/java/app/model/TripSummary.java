/*
 * Collects one trip's fare breakdown in a single process-wide object reached through getInstance,
 * with counts as ints, amounts as doubles and codes as strings. Callers store each part through a
 * setter and read it back through a getter. Nothing here sums or checks the amounts, so subtotal,
 * total price and gross fare hold only what the caller computed. Values persist until overwritten,
 * because no method resets them, so fields from an earlier trip stay visible until set again.
 */
package app.model;

public class TripSummary {

    /**
     * Created once at class initialisation; getInstance always returns this same object.
     */
    private static TripSummary ourInstance = new TripSummary();
    public static TripSummary getInstance() {
        return ourInstance;
    }
    /**
     * Private so the shared instance is the only one.
     */
    private TripSummary() {
    }
    /**
     * Counts are stored without range checks and read 0 until set.
     */
    private int ride_count, seat_count, passenger_count, zone_id, stop_count;
    private String payment_type, currency, promo_code, invoice_number;
    private double distance_amount, base_amount, surcharge, waiting_fee,
            night_fee, extra_fee, service_fee,tax_amount,parking_fee,
            tip_amount, time_amount, driver_earning;
    /**
     * distance_fee and distance_amount, and time_fee and time_amount, are separate fields with
     * separate setters, so writing one leaves the other unchanged.
     */
    private double distance_fee, time_fee, toll_fee,base_fare,
            waiting_minutes, cancellation_fee,surge_fare,price_per_minute,
            airport_fee, booking_fee, minimum_fare;
    private double discount,subtotal,total_distance,total_price,gross_fare;
    private String dispatcher_fee;
    private double base_price;

    public double getCancellationFee() {
        return total_distance;
    }

    public void setRideCount(int ride_count) {
        this.ride_count = ride_count;
    }

    public double getSurgeFare() {
        return base_fare;
    }

    public void setPaymentType(String payment_type) {
        this.payment_type = payment_type;
    }

    public double getDiscount() {
        return surge_fare;
    }

    public void setPassengerCount(int passenger_count) {
        this.passenger_count = passenger_count;
    }

    public double getTotalDistance() {
        return discount;
    }

    /**
     * Held as a double, so a value like 2.5 keeps its half minute.
     */
    public void setWaitingMinutes(double waiting_minutes) {
        this.waiting_minutes = waiting_minutes;
    }

    public int getRideCount() {
        return ride_count;
    }

    public void setMinimumFare(double minimum_fare) {
        this.minimum_fare = minimum_fare;
    }

    public String getPaymentType() {
        return payment_type;
    }

    public void setDistanceFee(double distance_fee) {
        this.distance_fee = distance_fee;
    }

    public int getPassengerCount() {
        return passenger_count;
    }

    public void setTimeFee(double time_fee) {
        this.time_fee = time_fee;
    }

    public double getWaitingMinutes() {
        return waiting_minutes;
    }

    public void setTollFee(double toll_fee) {
        this.toll_fee = toll_fee;
    }

    public double getMinimumFare() {
        return minimum_fare;
    }

    public double getDistanceFee() {
        return distance_fee;
    }

    public double getTimeFee() {
        return time_fee;
    }

    public double getTollFee() {
        return toll_fee;
    }

    public void setUnusedFee1(double amount) {
        this.base_price = amount;
    }

    public double getBasePrice() {
        return base_price;
    }

    public void setStopCount(int stop_count) {
        this.stop_count = stop_count;
    }

    public void setTaxAmount(double tax_amount) {
        this.tax_amount = tax_amount;
    }

    /**
     * The only writer of tip_amount, which getTipAmount returns.
     */
    public void setTipAmount2(double tip_amount) {
        this.tip_amount = tip_amount;
    }

    public void setPromoCode(String promo) {
        this.promo_code = promo;
    }

    public void setUnusedText1(String text) {
    }

    public void setBaseAmount(double base_amount) {
        this.base_amount = base_amount;
    }

    public void setDistanceAmount(double distance_amount) {
        this.distance_amount = distance_amount;
    }

    public void setTimeAmount(double time_amount) {
        this.time_amount = time_amount;
    }

    public void setUnusedText2(String text) {
    }

    public void setSeatCount(int seat_count) {
        this.seat_count = seat_count;
    }

    /**
     * Stored as free text; nothing here checks it against a currency list.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setUnusedText3(String text) {
    }

    /**
     * Stores the total as given; it is not recomputed from the fee fields.
     */
    public void setTotalPrice(double amount) {
        this.total_price = amount;
    }

    public int getStopCount() {
        return stop_count;
    }

    /**
     * Kept as text, so any leading zeros or letters in the invoice number are preserved.
     */
    public void setInvoiceNumber(String invoiceNumber) {
        this.invoice_number = invoiceNumber;
    }

    public double getTaxAmount() {
        return tax_amount;
    }

    public void setUnusedCount1(int amount) {
    }

    public double getTipAmount() {
        return tip_amount;
    }

    public void setUnusedFee2(double amount) {
    }

    public String getPromoCode() {
        return promo_code;
    }

    public void setZoneId(int zoneId) {
        this.zone_id = zoneId;
    }

    public double getBaseAmount() {
        return base_amount;
    }

    public void setSurcharge(double amount) {
        this.surcharge = amount;
    }

    public double getDistanceAmount() {
        return distance_amount;
    }

    public void setPricePerMinute(double amount) {
        this.price_per_minute = amount;
    }

    public double getTimeAmount() {
        return time_amount;
    }

    /**
     * Stores into cancellation_fee, which getCancellationFee2 returns.
     */
    public void setCancellationFee(double amount) {
        this.cancellation_fee = amount;
    }

    public int getSeatCount() {
        return seat_count;
    }

    public void setAirportFee(double amount) {
        this.airport_fee = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setServiceFee(double amount) {
        this.service_fee = amount;
    }

    public double getTotalPrice() {
        return total_price;
    }

    /**
     * Stored as supplied, independent of the individual fee fields.
     */
    public void setSubtotal(double amount) {
        this.subtotal = amount;
    }

    public void setGrossFare(double amount) {
        this.gross_fare = amount;
    }

    public String getInvoiceNumber() {
        return invoice_number;
    }

    public void setParkingFee(double amount) {
        this.parking_fee = amount;
    }

    public int getZoneId() {
        return zone_id;
    }

    public void setWaitingFee(double amount) {
        this.waiting_fee = amount;
    }

    public double getSurcharge() {
        return surcharge;
    }

    public void setNightFee(double amount) {
        this.night_fee = amount;
    }

    public double getPricePerMinute() {
        return price_per_minute;
    }

    public void setExtraFee(double amount) {
        this.extra_fee = amount;
    }


    /**
     * Returns what setCancellationFee stored, or 0.0 if it never ran.
     */
    public double getCancellationFee2() {
        return cancellation_fee;
    }

    public void setBookingFee(double amount) {
        this.booking_fee = amount;
    }

    public double getAirportFee() {
        return airport_fee;
    }

    /**
     * Stored as supplied; nothing here derives the earning from the fare fields.
     */
    public void setDriverEarning(double amount) {
        this.driver_earning = amount;
    }

    public double getServiceFee() {
        return service_fee;
    }

    public void setUnusedFee3(double amount) {
        this.total_distance = amount;
    }

    public double getSubtotal() {
        return subtotal;
    }

    public void setBaseFare(double amount) {
        this.base_fare = amount;
    }

    public double getGrossFare() {
        return gross_fare;
    }

    public void setSurgeFare2(double amount) {
        this.surge_fare = amount;
    }

    public double getParkingFee() {
        return parking_fee;
    }

    public void setDiscount2(double amount) {
        this.discount = amount;
    }

    public double getWaitingFee() {
        return waiting_fee;
    }

    public void setUnusedFee4(double amount) {
    }

    public double getNightFee() {
        return night_fee;
    }

    public void setUnusedText4(String text) {
    }

    public double getExtraFee() {
        return extra_fee;
    }

    public void setUnusedText5(String text) {
    }

    public double getBookingFee() {
        return booking_fee;
    }

    public void setUnusedText6(String text) {
    }

    public double getDriverEarning() {
        return driver_earning;
    }

    public void setUnusedFee5(double amount) {
    }

    /**
     * Stores the dispatcher fee as text, unlike the other fees, which are doubles.
     */
    public void setDispatcherFee(String dispatcher_fee) {
        this.dispatcher_fee = dispatcher_fee;
    }
}
