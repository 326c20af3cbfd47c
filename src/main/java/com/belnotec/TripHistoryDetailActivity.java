/*
 * Shows the details of one past trip on a map screen, with an optional invoice dialog. onCreate
 * reads the trip id, currency and unit from the intent extras and starts the asynchronous map
 * load. onMapReady styles the map, and setupMap then posts the detail request, so the map exists
 * before any reply is bound. The reply comes back through onResponse with request type 19 and goes
 * to bindTripDetail, which fills the labels, builds the route line from the stops, places the two
 * markers and fits the camera. The invoice button opens a dialog that the static fillInvoice fills
 * from the TripSummary singleton.
 */
package com.belnotec;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.model.RideRequest;
import app.model.TripSummary;
import app.network.HttpRequest;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.ImageLoader;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.belnotec.components.CustomEventMapView;
import com.belnotec.components.MyFontTextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripHistoryDetailActivity extends BaseActivity implements OnMapReadyCallback {
    private static final String TAG = "HistoryDetailActivity";
    /**
     * Static, so it is shared by every instance of this activity; the camera-idle listener resets
     * it to false each time the camera settles.
     */
    private static boolean cameraMoved = false;
    private MapView mapView;
    private MyFontTextView cost;
    private MyFontTextView tripTime;
    private MyFontTextView fareDest;
    private MyFontTextView fareSource;
    private MyFontTextView distance;
    private MyFontTextView tripCreateTime;
    private MyFontTextView date;
    private MyFontTextView driverName;
    private ImageView photo;
    private GoogleMap map;
    private Marker fromMarker;
    private Marker toMarker;
    /**
     * Rebuilt by initPolyline on each bind, filled with stop points, and added to the map by
     * removePolyline only after the camera has been fitted.
     */
    private PolylineOptions polyline;
    private String tripId;
    /**
     * Holds only the from and to marker positions, not the stops, so the camera bounds cover the
     * two endpoints and not the whole route line.
     */
    private ArrayList<LatLng> pathPoints;
    /**
     * Starts as the "currency" intent extra and prefixes the cost label; showInvoiceDialog
     * replaces it with the value that fillInvoice returns.
     */
    private String currency;
    private MyFontTextView tripNumber;
    /**
     * Distance unit code passed to AppUtils.getUnitName; it stays 0 when the extras are missing,
     * and Bundle.getInt also returns 0 when the "unit" key is absent.
     */
    private int unit;



    /**
     * Adds the polyline that bindTripDetail built to the map; its only caller is fitMapToPath, and
     * by then initPolyline has run, so polyline is non-null.
     */
    private void removePolyline() {
        map.addPolyline(polyline);
    }

    /**
     * Posts the user id, session token and trip id with request type 19, which onResponse uses to
     * route the reply to bindTripDetail; the progress dialog stays up until that path removes it.
     */
    private void requestTripDetail(String tripId) {
        JSONObject request = new JSONObject();
        try {
            request.accumulate("user_id", prefs.getUserId());
            request.accumulate("token", prefs.getSessionToken());
            request.accumulate("trip_id", tripId);
            new HttpRequest(this, "https://taxi-portal.example/usertripdetail", request, 19, this, "POST");
            AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_detail_history), false, null);
        } catch (JSONException e) {
            AppLogger.logException(TAG, e);
        }
    }

    /**
     * Calendar handles rollover, so the first of a month gives the last day of the month before.
     * The result must use the parser's dateFormat so setTripDateLabel can compare it as a string.
     */
    private String getYesterdayString() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        return responseParser.dateFormat.format(yesterday.getTime());
    }

    /**
     * Parses the detail reply; when "success" is false only the progress dialog is removed, and a
     * JSONException from parsing or from the stops removes the dialog, leaving any labels already
     * set.
     */
    private void bindTripDetail(String response) {

        try {
            JSONObject object = new JSONObject(response);
            if (object.getBoolean("success")) {
                RideRequest request = responseParser.parseTripSummary(response);
                // Must run before the stops loop and updateRouteMarkers, because the loop adds
                // points to polyline and fitMapToPath puts it on the map.
                initPolyline();
                cost.setText(currency+" "+request.getRequestDate());
                fareDest.setText(request.getRiderName());
                fareSource.setText(request.getCustomerId());
                // An empty value leaves the label as it was; otherwise it is parsed and shown with
                // two decimals, for example "12.5" becomes "12.50" followed by the minutes unit
                // string.
                if (!TextUtils.isEmpty(request.getRideMinutes()))
                tripTime.setText(String.format("%.2f", Double.valueOf(request.getRideMinutes()))+" "+getResources().getString(R.string.text_unit_mins));
                if (!TextUtils.isEmpty(request.getCustomerName()))
                    distance.setText(String.format("%.2f", Double.valueOf(request.getCustomerName()))+" "+ AppUtils.getUnitName(this,unit));
                tripCreateTime.setText(request.getStopAddress());
                driverName.setText(request.getServiceCode() + " " + request.getZoneName());
                tripNumber.setText(getResources().getString(R.string.text_trip_number)+request.getServiceName());
                ImageLoader.with(this)
                        .load(request.getDestinationNote())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(new RequestOptions().override(200, 200).placeholder(R.drawable.ellipse).error(R.drawable.ellipse))
                        .into(photo);

                // The invoice button is added when the zone id is 1, or otherwise only when the
                // surge multiplier is exactly 1.0; in every other case the toolbar gets no invoice
                // button.
                if (request.getZoneId()==1){
                    setToolbarButton(getResources().getString(R.string.text_invoice), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showInvoiceDialog();
                        }
                    });
                } else {
                    if (request.getSurgeMultiplier()==1.0)
                        setToolbarButton(getResources().getString(R.string.text_invoice), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showInvoiceDialog();
                        }
                    });
                }

                // The date string must be in responseParser.dateFormat, because setTripDateLabel
                // compares it to today and yesterday by string equality.
                setTripDateLabel(request.getDestinationAddress());
                JSONArray list = request.getStops();
                // Each stop is a two-element array read as latitude then longitude and added in
                // order; an empty list leaves the polyline with no points.
                for (int i = 0, length = list.length(); i < length; i++) {
                    JSONArray jsonArray = list.getJSONArray(i);
                    LatLng point = new LatLng(jsonArray.getDouble(0), jsonArray.getDouble(1));
                    polyline.add(point);

                }
                // The destination coordinate becomes the "from" marker and the pickup coordinate
                // the "to" marker, as the arguments are passed here.
                updateRouteMarkers(request.getDestinationLatLng(), request.getPickupLatLng());
            }
            // Runs on both the success and the non-success path, so the dialog shown in
            // requestTripDetail is always dismissed once a reply is parsed.
            AppUtils.removeProgressDialog();
        } catch (JSONException e) {
            AppUtils.removeProgressDialog();
            AppLogger.logException(TAG, e);
        }
    }

    /**
     * A fresh PolylineOptions on each call keeps a second bind from reusing the earlier points;
     * the width of 15 is in screen pixels.
     */
    private void initPolyline() {
        polyline = new PolylineOptions();
        polyline.color(ResourcesCompat.getColor(getResources(), R.color.color_app_red_path, null));
        polyline.width(15.0f);

    }
    /**
     * setContentView must come before fillInvoice so that its findViewById calls on the decor view
     * find the invoice widgets; the width is widened to match_parent after the content is set.
     */
    private void showInvoiceDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_invoice);
        currency = fillInvoice(this, dialog.getWindow().getDecorView(), unit);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();

    }

    /**
     * Fills the invoice layout under the given view (this screen's dialog, or the invoice after a
     * trip) from the TripSummary singleton, and returns the summary's currency.
     */
    public static String fillInvoice(final Context context, View dialog, int unit) {
        // The given view must contain the fragment_invoice ids, because findViewById returns null
        // for any id that is absent and the widgets are used without checks.
        LinearLayout llTip = (LinearLayout)dialog.findViewById(R.id.llTip);
        LinearLayout llToll = (LinearLayout)dialog.findViewById(R.id.llToll);
        LinearLayout llUserMiscellaneousTax = (LinearLayout)dialog.findViewById(R.id.llUserMiscellaneousTax);
        LinearLayout llProviderMiscellaneousTax = (LinearLayout)dialog.findViewById(R.id.llProviderMiscellaneousTax);
        LinearLayout llUserCityTax = (LinearLayout)dialog.findViewById(R.id.llUserCityTax);
        LinearLayout llProviderCityTax = (LinearLayout)dialog.findViewById(R.id.llProviderCityTax);
        MyFontTextView tvTipValue = (MyFontTextView) dialog.findViewById(R.id.tvTipValue);
        MyFontTextView tvTollValue = (MyFontTextView) dialog.findViewById(R.id.tvTollValue);
        MyFontTextView tvUserMiscellaneousTaxValue = (MyFontTextView) dialog.findViewById(R.id.tvUserMiscellaneousTaxValue);
        MyFontTextView tvUserCityTaxValue = (MyFontTextView) dialog.findViewById(R.id.tvUserCityTaxValue);
        MyFontTextView tvProviderMiscellaneousTaxValue = (MyFontTextView) dialog.findViewById(R.id.tvProviderMiscellaneousTaxValue);
        MyFontTextView tvProviderCityTaxValue = (MyFontTextView) dialog.findViewById(R.id.tvProviderCityTaxValue);
        MyFontTextView tvBasePriceValue = (MyFontTextView) dialog.findViewById(R.id.tvBasePriceValue);
        MyFontTextView tvDistanceCostValue = (MyFontTextView) dialog.findViewById(R.id.tvDistanceCostValue);
        MyFontTextView tvTimeCostValue = (MyFontTextView) dialog.findViewById(R.id.tvTimeCostValue);
        MyFontTextView tvReferralBonusValue = (MyFontTextView) dialog.findViewById(R.id.tvReferralBonusValue);
        MyFontTextView tvPromoBonusValue = (MyFontTextView) dialog.findViewById(R.id.tvPromoBonusValue);
        MyFontTextView tvTotalCost = (MyFontTextView) dialog.findViewById(R.id.tvTotalCost);
        MyFontTextView tvInvoiceDistance = (MyFontTextView) dialog.findViewById(R.id.tvInvoiceDistance);
        MyFontTextView tvInvoiceTripTime = (MyFontTextView) dialog.findViewById(R.id.tvInvoiceTripTime);
        MyFontTextView tvTimePerCost = (MyFontTextView) dialog.findViewById(R.id.tvTimePerCost);
        MyFontTextView tvDistancePerCost = (MyFontTextView) dialog.findViewById(R.id.tvDistancePerCost);
        MyFontTextView tvTexValue = (MyFontTextView) dialog.findViewById(R.id.tvTexValue);
        MyFontTextView tvTexPriceValue = (MyFontTextView) dialog.findViewById(R.id.tvTexPriceValue);
        MyFontTextView tvBasePriceDistance = (MyFontTextView) dialog.findViewById(R.id.tvBasePriceDistance);
        MyFontTextView tvPriceperWaitingTime = (MyFontTextView) dialog.findViewById(R.id.tvPriceperWaitingTime);
        MyFontTextView tvWaitingTimeFeeValue = (MyFontTextView) dialog.findViewById(R.id.tvWaitingTimeFeeValue);
        MyFontTextView tvSurgePriceValue = (MyFontTextView) dialog.findViewById(R.id.tvSurgePriceValue);
        MyFontTextView tvSurgeMultiplier = (MyFontTextView) dialog.findViewById(R.id.tvSurgeMultiplier);
        ImageView ivPaymentImage = (ImageView)dialog.findViewById(R.id.ivPaymentImage);
        MyFontTextView tvPaymentWith = (MyFontTextView) dialog.findViewById(R.id.tvPaymentWith);
        MyFontTextView tvInvoiceNumber = (MyFontTextView) dialog.findViewById(R.id.tvInvoiceNumber);
        MyFontTextView tvInvoiceWalletAmount = (MyFontTextView) dialog.findViewById(R.id.tvInvoiceWalletAmount);
        MyFontTextView tvInvoiceRemainAmount = (MyFontTextView) dialog.findViewById(R.id.tvInvoiceRemainAmount);
        MyFontTextView tvUserCityTaxPer = (MyFontTextView) dialog.findViewById(R.id.tvUserCityTaxPer);
        MyFontTextView tvProviderCityTaxPer = (MyFontTextView) dialog.findViewById(R.id.tvProviderCityTaxPer);
        LinearLayout llExtra=(LinearLayout)dialog.findViewById(R.id.llExtra);
        MyFontTextView tvExtra = (MyFontTextView) dialog.findViewById(R.id.tvExtra);

        final ImageView ivShareHistory = (ImageView)dialog.findViewById(R.id.ivShareHistory);
        // Read at call time, so the invoice shows whatever values the singleton holds when the
        // dialog opens.
        TripSummary summary=TripSummary.getInstance();
        // This string prefixes every money value below and is also the method's return value.
        String currency=summary.getPromoCode();
        tvPromoBonusValue.setText(currency+" "+ String.format("%.2f", summary.getPricePerMinute()));
        tvReferralBonusValue.setText(currency+" "+ String.format("%.2f", summary.getSubtotal()));
        tvTexValue.setText(String.format("%.2f", summary.getNightFee())+"%");
        // The stop count is combined with the unit name from getPassengerCount; a count of 3 with
        // "km" gives "/3km", and a count of 1 gives "km".
        tvBasePriceDistance.setText(formatPerUnit(summary.getStopCount(), AppUtils.getUnitName(context, summary.getPassengerCount())));
        tvDistanceCostValue.setText(currency+" "+ String.format("%.2f", summary.getDistanceAmount()));
        tvTimeCostValue.setText(currency+" "+ String.format("%.2f", summary.getDriverEarning()));
        tvTotalCost.setText(currency+" "+ String.format("%.2f", summary.getTotalDistance()));
        tvInvoiceDistance.setText(String.format("%.2f", summary.getBaseAmount())+" "+AppUtils.getUnitName(context, unit));
        tvInvoiceTripTime.setText(String.format("%.2f", summary.getBookingFee())+" "+context.getResources().getString(R.string.text_unit_mins));
        tvDistancePerCost.setText(currency+" "+ String.format("%.2f", summary.getTimeAmount())+"/"+AppUtils.getUnitName(context, unit));
        tvTimePerCost.setText(currency+" "+ String.format("%.2f", summary.getCancellationFee())+context.getResources().getString(R.string.text_unit_per_time));
        tvTexPriceValue.setText(currency+" "+ String.format("%.2f", summary.getExtraFee()));
        tvPriceperWaitingTime.setText(String.format("%.2f", summary.getSurcharge())+" "+context.getResources().getString(R.string.text_unit_mins));
        tvWaitingTimeFeeValue.setText(currency+" "+ String.format("%.2f", summary.getTimeFee()));
        tvSurgePriceValue.setText(currency+" "+ String.format("%.2f", summary.getWaitingFee()));
        // The multiplier is shown with a leading "x", for example 1.5 becomes "x1.50".
        tvSurgeMultiplier.setText("x"+String.format("%.2f", summary.getParkingFee()));

        tvInvoiceNumber.setGravity(Gravity.START);
        ivShareHistory.setVisibility(View.VISIBLE);
        // A one-element array lets the anonymous listener assign the string, since captured locals
        // must be effectively final.
        final String[] url = new String[1];
        ivShareHistory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(summary != null) {
                    final String type =  summary.getPaymentType();
                    // The share text is built when tapped, with the summary's payment type as the
                    // id query value.
                    url[0] = String.format("%strip_invoice?id=%s", "https://taxi-portal.example/", type);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "TaxiApp");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, url[0]);
                    // createChooser makes the system show an app picker each time instead of using
                    // a remembered default.
                    context.startActivity(Intent.createChooser(sendIntent, "Share "));
                }
            }
        });

        // With a ride count of 20, the extra row shows only when getCurrency holds a number: empty
        // or the literal "null" hides it with 0.00, and the base price comes from getTotalPrice.
        // Otherwise the extra row is always hidden.
        if (summary.getRideCount()==20){
            if (TextUtils.isEmpty(summary.getCurrency()) || TextUtils.equals(summary.getCurrency(),"null")) {
                llExtra.setVisibility(View.GONE);
                tvExtra.setText(currency + " " + String.format("%.2f", 0.00));
            } else {
                llExtra.setVisibility(View.VISIBLE);
                tvExtra.setText(currency + " " + String.format("%.2f", Double.parseDouble(summary.getCurrency())));
            }
            tvBasePriceValue.setText(currency+" "+ String.format("%.2f", summary.getTotalPrice()));
        } else {
            llExtra.setVisibility(View.GONE);
            // A negative base price falls back to zero.
            if (summary.getBasePrice()>=0) {
                double baseValue=summary.getBasePrice();
                tvBasePriceValue.setText(String.format("%s %s", currency, String.format("%.2f", baseValue)));
            } else {
                // Unlike the branch above, there is no space after the prefix, so "$" gives
                // "$0.00" while a positive value gives "$ 12.00".
                tvBasePriceValue.setText(currency+"0.00");
            }
        }
        // A zone id of 1 selects the cash icon and text; any other value selects the card ones.
        if(summary.getZoneId()==1) {
            ivPaymentImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.cash, null));
            tvPaymentWith.setText(context.getResources().getString(R.string.text_payment_with_cash));
        }
        else {
            ivPaymentImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.card, null));
            tvPaymentWith.setText(context.getResources().getString(R.string.text_payment_with_card));
        }
        tvInvoiceNumber.setText(summary.getInvoiceNumber());
        tvInvoiceWalletAmount.setText(context.getResources().getString(R.string.text_wallet)+" : "+String.format("%.2f", summary.getTollFee()));
        // Zone 0 with a gross fare above zero shows the remain label and the gross fare; zone 0
        // otherwise shows the card label and the tax amount; any other zone shows the cash label
        // and the tip amount. For example, zone 0 with a gross fare of 4.5 gives "<remain> :
        // 4.50".
        tvInvoiceRemainAmount.setText(
                (summary.getZoneId()==0 ?  summary.getGrossFare()>0 ? context.getResources().getString(R.string.text_remain)+" : "+String.format("%.2f", summary.getGrossFare()) :
                        context.getResources().getString(R.string.text_card)+" : "+String.format("%.2f", summary.getTaxAmount()) : context.getResources().getString(R.string.text_cash)+" : "+String.format("%.2f", summary.getTipAmount())));

        // Each optional row is shown only when its value is strictly positive, so zero or a
        // negative value hides it; the two city-tax rows also fill a percentage label.
        if(summary.getSurgeFare() > 0) {
            llTip.setVisibility(View.VISIBLE);
            tvTipValue.setText(currency+" "+String.format("%.2f", summary.getSurgeFare()));
        } else {
            llTip.setVisibility(View.GONE);
        }
        if(summary.getDiscount() > 0) {
            llToll.setVisibility(View.VISIBLE);
            tvTollValue.setText(currency+" "+String.format("%.2f", summary.getDiscount()));
        } else {
            llToll.setVisibility(View.GONE);
        }
        if(summary.getDistanceFee() > 0) {
            llUserMiscellaneousTax.setVisibility(View.VISIBLE);
            tvUserMiscellaneousTaxValue.setText(currency+" "+String.format("%.2f", summary.getDistanceFee()));
        } else {
            llUserMiscellaneousTax.setVisibility(View.GONE);
        }
        if(summary.getWaitingMinutes() > 0) {
            llUserCityTax.setVisibility(View.VISIBLE);
            tvUserCityTaxValue.setText(currency+" "+String.format("%.2f", summary.getWaitingMinutes()));
            tvUserCityTaxPer.setText(String.format("%.2f", summary.getMinimumFare())+"%");
        } else {
            llUserCityTax.setVisibility(View.GONE);
        }
        if(summary.getServiceFee() > 0) {
            llProviderMiscellaneousTax.setVisibility(View.VISIBLE);
            tvProviderMiscellaneousTaxValue.setText(currency+" "+String.format("%.2f", summary.getServiceFee()));
        } else {
            llProviderMiscellaneousTax.setVisibility(View.GONE);
        }
        if(summary.getCancellationFee2() > 0) {
            llProviderCityTax.setVisibility(View.VISIBLE);
            tvProviderCityTaxValue.setText(currency+" "+String.format("%.2f", summary.getCancellationFee2()));
            tvProviderCityTaxPer.setText(String.format("%.2f", summary.getAirportFee())+"%");
        } else {
            llProviderCityTax.setVisibility(View.GONE);
        }
        return currency;
    }

    /**
     * When the list is empty, nothing happens: the camera does not move and the route polyline is
     * never added to the map.
     */
    private void fitMapToPath(boolean animate, ArrayList<LatLng> pathPoints) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int size = pathPoints.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                builder.include(pathPoints.get(i));
            }
            CameraUpdate update;
            // Screens denser than 240 dpi get 180 pixels of padding around the bounds, for example
            // a 320 dpi screen; others get none.
            if (getResources().getDisplayMetrics().densityDpi > 240f)
                update = CameraUpdateFactory.newLatLngBounds(builder.build(), 180);
            else update = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
            if (animate)
                map.animateCamera(update);
            else map.moveCamera(update);
            removePolyline();
        }
    }

    private static void setCameraMoved(boolean isCameraMoved) {
        TripHistoryDetailActivity.cameraMoved = isCameraMoved;
    }

    /**
     * Clears pathPoints, then creates each marker the first time and moves it on later calls. A
     * null coordinate leaves that marker as it was and keeps it out of the bounds, and the camera
     * is then fitted without animation.
     */
    private void updateRouteMarkers(LatLng from, LatLng to) {
        pathPoints.clear();
        if (from != null) {
            if (fromMarker == null) {
                // The pin drawable is turned into a bitmap because
                // BitmapDescriptorFactory.fromBitmap needs a Bitmap.
                Bitmap bitmap = AppUtils.drawableToBitmap(ResourcesCompat.getDrawable(getResources(), R.drawable.user_pin, null));
                fromMarker = map.addMarker(new MarkerOptions()
                        .position(from)
                        .title(getResources().getString(R.string.text_from))
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
            } else fromMarker.setPosition(from);
            pathPoints.add(from);
        }
        if (to != null) {
            if (toMarker == null) {
                Bitmap bitmap = AppUtils.drawableToBitmap(ResourcesCompat.getDrawable(getResources(), R.drawable.destination_pin, null));
                toMarker = map.addMarker(new MarkerOptions()
                        .position(to)
                        .title(getResources().getString(R.string.text_to))
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
            } else toMarker.setPosition(to);
            pathPoints.add(to);
        }
        fitMapToPath(false, pathPoints);
    }

    /**
     * Expects the date in the parser's dateFormat. Today and yesterday are matched by exact string
     * equality. Other dates are shown as month name plus day of the month.
     */
    private void setTripDateLabel(String tripCreateDate) {
        final Date now = new Date();
        String nowDate = responseParser.dateFormat.format(now);
        AppLogger.log("DATE", nowDate);
        if (tripCreateDate.equals(nowDate))
            date.setText(getResources().getString(R.string.text_today));
        else if (tripCreateDate.equals(getYesterdayString()))
            date.setText(getResources().getString(R.string.text_yesterday));
        else {
            try {
                // If parsing fails, the exception is only logged and the date label keeps its
                // previous text.
                Date contentDate = responseParser.dateFormat.parse(tripCreateDate);
                String monthString = responseParser.monthFormat.format(contentDate);
                String dayString = responseParser.dayFormat.format(contentDate);
                date.setText(monthString +
                        " " + dayString);
            } catch (ParseException e) {
                AppLogger.logException(TAG, e);
            }
        }
    }

    /**
     * Runs from onMapReady, so map is set before requestTripDetail is called; this ordering lets
     * bindTripDetail add markers and the polyline without a null map.
     */
    private void setupMap() {
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            boolean enabled = true;

            @Override
            public boolean onMarkerClick(final Marker marker) {
                // Returning true consumes the click
                return enabled;
            }
        });
        // Clears the shared static flag each time the camera stops, including after fitMapToPath
        // moves it.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                setCameraMoved(false);
            }
        });
        requestTripDetail(tripId);

    }

    /**
     * tripNumber registers this activity as its click listener, so taps on it reach this empty
     * handler and do nothing.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public void onAdminApproved() {
        super.onAdminApproved();
    }

    @Override
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }

    /**
     * The detail request is not sent here; it waits for onMapReady, which getMapAsync triggers
     * once the map is available.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_history_detail);
        Date currentTime = new Date();
        Date createTime = new Date();
        initToolbar();
        // The title depends only on whether a "request_list" extra exists; its value is never
        // read.
        setTitle(getIntent().hasExtra("request_list")?getResources().getString(R.string.text_dispatcher_history_detail):getResources().getString(R.string.text_trip_history_detail));
        Bundle data = getIntent().getExtras();
        // Without extras, tripId and currency stay null and unit stays 0.
        if (data != null) {
            tripId = data.getString("trip_id");
            String createTimeString = data.getString("user_create_time");
            currency = data.getString("currency");
            unit = data.getInt("unit");
        }
        // Created here, before the map callback, because updateRouteMarkers clears and fills this
        // list.
        pathPoints = new ArrayList<>();
        cost = (MyFontTextView) findViewById(R.id.tvHistoryDetailCost);
        fareDest = (MyFontTextView) findViewById(R.id.tvFareDest);
        tripTime = (MyFontTextView) findViewById(R.id.tvHistoryDetailTripTime);
        distance = (MyFontTextView) findViewById(R.id.tvHistoryDetailDistance);
        tripCreateTime = (MyFontTextView) findViewById(R.id.tvHistoryTripCreateTime);
        fareSource = (MyFontTextView) findViewById(R.id.tvFareSrc);
        date = (MyFontTextView) findViewById(R.id.tvHistoryDetailDate);
        driverName = (MyFontTextView) findViewById(R.id.tvHistoryDetailDriverName);
        photo = (ImageView) findViewById(R.id.ivHistoryDetailPhotoDialog);
        tripNumber = (MyFontTextView) findViewById(R.id.tvHistoryTripNumber);
        mapView = (CustomEventMapView) findViewById(R.id.mapView);
        mapView.getMapAsync(this);
        tripNumber.setOnClickListener(this);
        // MapView needs each activity lifecycle call forwarded to it; this and the overrides below
        // pass on create, pause, resume and destroy.
        mapView.onCreate(savedInstanceState);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connectivity listener is registered on every resume, and onConnectivityChanged
        // reacts to it.
        setConnectivityListener(this);
        mapView.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-out transition after the activity finishes.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onLocationStateChanged(boolean isLocationEnable) {
        // Enabled location hides the GPS dialog, and disabled location shows it.
        if (isLocationEnable) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onConnectivityChanged(boolean isOnline) {
        // Going online hides the no-internet dialog, and going offline shows it.
        if (isOnline) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onResponse(String response, int requestType) {
        // An empty response is dropped after hiding the progress dialog.
        if (TextUtils.isEmpty(response)) {
            AppUtils.removeProgressDialog();
            return;
        }
        // Replies of any other type are ignored and leave any progress dialog in place.
        if (requestType == 19) {
            AppLogger.log("USER_TRIP_DETAIL", response);
            bindTripDetail(response);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        try {
            // If the raw style resource is missing, the exception is swallowed and the map keeps
            // its default look.
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
        } catch (Resources.NotFoundException exception) {
        }
        setupMap();
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    /**
     * A stop count of 1 or less, including 0 or a negative count, returns the unit alone;
     * otherwise a slash and the count come first, so (1, "km") gives "km" and (3, "km") gives
     * "/3km".
     */
    public static String formatPerUnit(int stops, String units) {
        if (stops <= 1)
            return units;
        return "/" + stops + units;
    }
}
