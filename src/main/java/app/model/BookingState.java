/*
 * Holds one mutable record of the current booking for the whole process: location, fare and route
 * figures, provider and car details, payment and trip flags. The record is reached through
 * getInstance(). The only instance is built when the class initializes, and the private
 * constructor allows no others, so every caller reads and writes the same fields. Nothing here
 * orders or validates calls. Each setter overwrites its field, and each getter returns the last
 * value stored, or the Java default (0, 0.0, false or null) if none was. Lists and the
 * autocomplete token are stored and returned as the same objects, so a change made through one
 * holder is seen by all.
 */
package app.model;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;

import java.util.ArrayList;

/**
 * BookingState
 *
 * Process-wide singleton holding the state of the current booking.
 */
public class BookingState {
    /**
     * Created eagerly during class initialization, so getInstance() never returns null and needs
     * no lazy check. The JVM runs that initializer once, so no second instance can come from this
     * line.
     */
    private static BookingState instance = new BookingState();

    private int bookingStep;
    private double latitude;
    private double longitude;

    private String sessionId;
    private boolean sessionActive;

    /**
     * The explicit zero matches the int default, so getPendingBookings() returns 0 before any
     * setPendingBookings call.
     */
    private int pendingBookings = 0;

    private double baseFare;
    private double fareEstimate;
    /**
     * estimatedDistance, estimatedTime and estimatedDuration are three separate fields with their
     * own setters. Nothing here derives one from another, so setEstimatedTime and
     * setEstimatedDuration must each be called to fill their own field.
     */
    private double estimatedDistance;
    private double estimatedTime;
    private double walkingDistance;

    private String tripSourceAddress;

    private int promoPercent;

    private String pickupZone;

    private String tripDestinationAddress;
    private double estimatedDuration;
    private int routeDuration;

    private String dropZone;

    private String carNumber;
    private String carModel;
    private String providerFirstName;

    private int searchRadius;
    private boolean searching;
    private String providerLastName;

    /**
     * Public as well as having getRetryCount and setRetryCount. Code can write it directly, and
     * both paths change the same value the getter returns.
     */
    public int retryCount;

    private int paymentMethod;
    /**
     * Public like retryCount, so getPromoApplied may return a value written straight to the field
     * rather than through setPromoApplied.
     */
    public boolean promoApplied;
    public String couponCode;

    /**
     * Null until setAutocompleteToken runs. Every caller of getAutocompleteToken receives this
     * same token object, so all of them share one Places autocomplete session until a new token,
     * or null, replaces it.
     */
    private AutocompleteSessionToken autocompleteToken;

    /**
     * Has no initializer, so getStops returns null until setStops is called. Code that iterates
     * the result needs a null check until then.
     */
    private ArrayList<DriverOffer> stops;

    public String currencyCode;

    private String referenceCode;

    private int surgeLevel;
    private int tripStatus;

    private int paymentMode;
    private double tipAmount;
    private String routeSummary;

    private String cityName;
    private String countryCode;

    /**
     * Unlike stops, this starts as an empty list, so getWaypoints returns a non-null list unless
     * setWaypoints is given null.
     */
    private ArrayList<FareEstimate> waypoints = new ArrayList<>();

    public boolean cancelable;

    private String providerPhone;
    private int providerStatus;
    private String providerPicture;
    private String providerId;

    /**
     * These are boxed Double values, so they start as null rather than 0.0.
     */
    private Double reservedA;
    private Double reservedB;
    private Double reservedC;
    private String reservedD;
    private String reservedE;
    private String reservedF;
    private boolean tripCanceledByServer;
    private boolean manualAssign;
    private int action;
    private boolean dialogShowing;

    /**
     * Private, so the object held in instance is the only one that can exist.
     */
    private BookingState()
    {
    }

    /**
     * Returns the same object on every call; state written by one screen or component is visible
     * to every other caller.
     */
    public static BookingState getInstance()
    {
        return instance;
    }


    /**
     * Returns the stored list itself, not a copy. Adding to or removing from it changes the shared
     * booking state directly.
     */
    public ArrayList<DriverOffer> getStops()
    {
        return stops;
    }

    public void setProviderPhone(String providerPhone)
    {
        this.providerPhone = providerPhone;
    }

    public String getProviderPhone()
    {
        return providerPhone;
    }

    public void setProviderPicture(String providerPicture)
    {
        this.providerPicture = providerPicture;
    }

    public String getProviderPicture()
    {
        return providerPicture;
    }

    public void setCurrencyCode(String currencyCode)
    {
        this.currencyCode = currencyCode;
    }

    public String getCurrencyCode()
    {
        return currencyCode;
    }

    public void setWalkingDistance(double walkingDistance)
    {
        this.walkingDistance = walkingDistance;
    }

    public double getWalkingDistance()
    {
        return walkingDistance;
    }

    public void setCancelable(boolean cancelable)
    {
        this.cancelable = cancelable;
    }

    public String getCityName()
    {
        return cityName;
    }

    public void setCityName(String cityName)
    {
        this.cityName = cityName;
    }

    public String getTripSourceAddress()
    {
        return tripSourceAddress;
    }

    public void setTripSourceAddress(String tripSourceAddress)
    {
        this.tripSourceAddress = tripSourceAddress;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }


    public double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public double getBaseFare()
    {
        return baseFare;
    }

    public void setSearching(boolean searching)
    {
        this.searching = searching;
    }

     public double getEstimatedDistance()
    {
        return estimatedDistance;
    }

    public void setBaseFare(double baseFare)
    {
        this.baseFare = baseFare;
    }

    public int getSearchRadius()
    {
        return searchRadius;
    }

    public void setEstimatedDistance(double estimatedDistance)
    {
        this.estimatedDistance = estimatedDistance;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSearchRadius(int searchRadius)
    {
        this.searchRadius = searchRadius;
    }

    public int getPendingBookings()
    {
        return pendingBookings;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public int getPaymentMethod()
    {
        return paymentMethod;
    }

    public void setPendingBookings(int pendingBookings)
    {
        this.pendingBookings = pendingBookings;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public void setPaymentMethod(int paymentMethod)
    {
        this.paymentMethod = paymentMethod;
    }

    public boolean getPromoApplied()
    {
        return promoApplied;
    }

    public void setSessionActive(boolean sessionActive)
    {
        this.sessionActive = sessionActive;
    }

    public boolean getCancelable()
    {
        return cancelable;
    }

    public void setRetryCount(int retryCount)
    {
        this.retryCount = retryCount;
    }

    public boolean getSearching()
    {
        return searching;
    }

    /**
     * description is dropped; providerPhone is not touched.
     */
    public void setServiceDescription(String description)
    {
        // Value is not stored.
    }

    public boolean getSessionActive()
    {
        return sessionActive;
    }

    public void setAutocompleteToken(AutocompleteSessionToken token)
    {
        this.autocompleteToken = token;
    }

    public void setTipAmount(double tipAmount)
    {
        this.tipAmount = tipAmount;
    }

    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    public void setRouteSummary(String routeSummary)
    {
        this.routeSummary = routeSummary;
    }

    public void setTripDestinationAddress(String tripDestinationAddress)
    {
        this.tripDestinationAddress = tripDestinationAddress;
    }

    public void setPickupZone(String pickupZone)
    {
        this.pickupZone = pickupZone;
    }

    public AutocompleteSessionToken getAutocompleteToken()
    {
        return autocompleteToken;
    }

    public void setDropZone(String dropZone)
    {
        this.dropZone = dropZone;
    }

    public double getTipAmount()
    {
        return tipAmount;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public void setPickupDistance(double distance)
    {
        // Value is not stored.
    }

    public String getRouteSummary()
    {
        return routeSummary;
    }

    public void setEstimatedDuration(double estimatedDuration)
    {
        this.estimatedDuration = estimatedDuration;
    }

    public String getTripDestinationAddress()
    {
        return tripDestinationAddress;
    }

    /**
     * Stores an int in routeDuration. This is separate from the double estimatedDuration set by
     * setEstimatedDuration, and the two are not kept in step.
     */
    public void setRouteDuration(int durationSec)
    {
        this.routeDuration = durationSec;
    }

    public String getPickupZone()
    {
        return pickupZone;
    }

    public void setDropDistance(double distance)
    {
        // Value is not stored.
    }

    public String getDropZone()
    {
        return dropZone;
    }

    public void setCouponCode(String couponCode)
    {
        this.couponCode = couponCode;
    }

    public void setRouteDistance(double distance)
    {
        // Value is not stored.
    }

    public double getEstimatedDuration()
    {
        return estimatedDuration;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show
     * through getWaypoints. For example, after setWaypoints(list) followed by list.clear(),
     * getWaypoints() returns an empty list.
     */
    public void setWaypoints(ArrayList<FareEstimate> waypoints)
    {
        this.waypoints = waypoints;
    }

    public int getRouteDuration()
    {
       return routeDuration;
    }

    public void setPromoApplied(boolean promoApplied)
    {
        this.promoApplied = promoApplied;
    }

    public String getCouponCode()
    {
        return couponCode;
    }

    public void setPromoPercent(int promoPercent)
    {
        this.promoPercent = promoPercent;
    }

    /**
     * Returns the live shared list, so changes made by the caller affect every other reader of the
     * booking.
     */
    public ArrayList<FareEstimate> getWaypoints()
    {
        return waypoints;
    }

    public void setTripStatus(int tripStatus)
    {
        this.tripStatus = tripStatus;
    }

    public void setSurgeLevel(int surgeLevel)
    {
        this.surgeLevel = surgeLevel;
    }

    public int getPromoPercent()
    {
        return promoPercent;
    }

    public void setProviderStatus(int providerStatus)
    {
        this.providerStatus = providerStatus;
    }

    public int getTripStatus()
    {
        return tripStatus;
    }

    public void setBookingStep(int step)
    {
        this.bookingStep = step;
    }

    public int getSurgeLevel()
    {
        return surgeLevel;
    }

    public void setPaymentMode(int paymentMode)
    {
        this.paymentMode = paymentMode;
    }

    public void setReferenceCode(String refCode)
    {
        this.referenceCode = refCode;
    }

    public int getProviderStatus()
    {
        return providerStatus;
    }

    public int getBookingStep()
    {
        return bookingStep;
    }



    /**
     * Stored independently of baseFare and promoPercent. Nothing in this class computes the
     * estimate from them, so whoever sets the fare parts must also set this value.
     */
    public void setFareEstimate(double v)
    {
        this.fareEstimate = v;
    }

    public int getPaymentMode()
    {
        return paymentMode;
    }

    public void setEstimatedTime(double estimatedTime)
    {
        this.estimatedTime = estimatedTime;
    }

    public String getReferenceCode()
    {
        return referenceCode;
    }

    public void setCarModel(String carModel)
    {
        this.carModel = carModel;
    }

    public double getFareEstimate()
    {
        return fareEstimate;
    }

    public void setCarNumber(String carNumber)
    {
        this.carNumber = carNumber;
    }

    public double getEstimatedTime()
    {
        return estimatedTime;
    }

    public void setProviderFirstName(String providerFirstName)
    {
        this.providerFirstName = providerFirstName;
    }

    public String getCarModel()
    {
        return carModel;
    }

    public void setProviderId(String providerId)
    {
        this.providerId = providerId;
    }

    public String getCarNumber()
    {
        return carNumber;
    }

    public void setProviderLastName(String providerLastName)
    {
        this.providerLastName = providerLastName;
    }

    public String getProviderFirstName()
    {
        return providerFirstName;
    }

    /**
     * The address is dropped; carNumber and providerFirstName are unaffected.
     */
    public void setOriginAddress(String address)
    {
        // Value is not stored.
    }

    public String getProviderId()
    {
        return providerId;
    }

    /**
     * The address is dropped; carModel and providerLastName are unaffected.
     */
    public void setDestinationAddress(String address)
    {
        // Value is not stored.
    }

    public String getProviderLastName()
    {
        return providerLastName;
    }

    /**
     * Stores the reference as given; passing null makes getStops return null again.
     */
    public void setStops(ArrayList<DriverOffer> stops)
    {
        this.stops = stops;
    }

    public void setReservedA(Double reservedA)
    {
        this.reservedA = reservedA;
    }

    public void setReservedB(Double reservedB)
    {
        this.reservedB = reservedB;
    }

    public void setReservedC(Double reservedC)
    {
        this.reservedC = reservedC;
    }

    public void setReservedD(String reservedD)
    {
        this.reservedD = reservedD;
    }

    public void setReservedE(String reservedE)
    {
        this.reservedE = reservedE;
    }

    public void setReservedF(String reservedF)
    {
        this.reservedF = reservedF;
    }

    /**
     * False until setTripCanceledByServer(true) is called. Nothing here resets it, so it stays set
     * across later bookings in the same process until a caller clears it.
     */
    public boolean isTripCanceledByServer()
    {
        return tripCanceledByServer;
    }

    public void setTripCanceledByServer(boolean tripCanceledByServer)
    {
        this.tripCanceledByServer = tripCanceledByServer;
    }

    public boolean isManualAssign()
    {
        return manualAssign;
    }

    public void setManualAssign(boolean manualAssign)
    {
        this.manualAssign = manualAssign;
    }

    public void setAction(int action)
    {
        this.action = action;
    }

    public void setDialogShowing(boolean dialogShowing)
    {
        this.dialogShowing = dialogShowing;
    }
}
