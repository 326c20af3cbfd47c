/*
 * Static helpers used by the screens. The only state is one progress dialog slot shared by every
 * screen: showProgressDialog fills it, and removeProgressDialog, which callers run in their reply
 * handlers, empties it. Server error codes become text by looking up a string resource named after
 * the code. The other methods are independent helpers for messages, network and location state,
 * address text, bitmaps, Base64 encoding, JSON lists and small formats. The dialog methods touch
 * views, so they run on the main thread, where HttpRequest delivers replies.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;

import com.belnotec.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.model.DriverOffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Shared helpers of the screens: the one progress dialog, messages and error codes, network and
 * GPS state, address text, bitmaps and small formats.
 */
public final class AppUtils {
    /**
     * A single slot: any screen's removeProgressDialog closes whatever dialog is showing,
     * including one another screen opened.
     */
    private static Dialog progressDialog;

    private AppUtils() {
    }

    /**
     * Shows the app's single progress dialog, replacing one still showing.
     */
    public static void showProgressDialog(Context context, String message, boolean cancelable,
                                          DialogInterface.OnCancelListener cancelListener) {
        // Removing first means at most one dialog is open at a time.
        removeProgressDialog();
        // No dialog is opened for an activity that is finishing, and the slot stays null.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        // Stored only after show has returned.
        progressDialog = dialog;
    }

    public static void removeProgressDialog() {
        // Dismissing can throw IllegalArgumentException when the dialog's window has already left
        // the screen; this is logged, and the slot is still cleared.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                AppLogger.logException("AppUtils", e);
            }
        }
        // Cleared in every case, so calling this twice, or with nothing shown, does nothing.
        progressDialog = null;
    }

    public static void showToast(String message, Context context) {
        // A null context or an empty message shows nothing.
        if (context != null && !TextUtils.isEmpty(message)) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The message of a server error code: the string error_code_CODE, else the generic one.
     */
    public static String errorMessage(String code, Context context) {
        // getIdentifier returns 0 when no such string exists. For example, code "42" looks up
        // error_code_42; if it is missing, the code is put into error_code_unknown. A null code
        // looks up error_code_null.
        int id = context.getResources().getIdentifier("error_code_" + code, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : context.getString(R.string.error_code_unknown, code);
    }

    public static void showErrorToast(String code, Context context) {
        if (context != null) {
            showToast(errorMessage(code, context), context);
        }
    }

    public static void showAlertDialog(String message, Context context) {
        new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(R.string.text_ok, null).show();
    }

    public static void showErrorDialog(String code, Context context) {
        showAlertDialog(errorMessage(code, context), context);
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, info is null and the answer is false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being on counts as enabled.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isValidEmail(String email) {
        // Null or empty text is rejected before the pattern runs.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * An address as one line: trimmed, line breaks turned into commas, spaces collapsed.
     */
    public static String formatAddress(String address) {
        if (address == null) {
            return "";
        }
        // For example, "  12 Main St\n  Springfield " becomes "12 Main St, Springfield"; a lone \r
        // counts as a space.
        return address.trim().replaceAll("\\s*\\n\\s*", ", ").replaceAll("\\s+", " ");
    }

    /**
     * The first part of an address, before its first comma.
     */
    public static String shortAddress(String address) {
        String line = formatAddress(address);
        int comma = line.indexOf(',');
        // A comma at index 0, or no comma at all, returns the whole line; "12 Main St,
        // Springfield" gives "12 Main St".
        return comma > 0 ? line.substring(0, comma) : line;
    }

    public static String encodeAddress(String address) {
        try {
            // A null address becomes "" and spaces become '+'. Every Java platform supports UTF-8,
            // so the catch is not reached in practice.
            return URLEncoder.encode(formatAddress(address), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return address;
        }
    }

    public static String getTimeZone() {
        // An ID such as "Europe/Paris", taken from the device's current default zone.
        return TimeZone.getDefault().getID();
    }

    public static Bitmap loadBitmap(Context context, int drawableId) {
        return drawableToBitmap(AppCompatResources.getDrawable(context, drawableId));
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Returns the bitmap the drawable already holds, not a copy.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Vector and colour drawables report -1 as their size, so the size is clamped to 1 to keep
        // createBitmap from throwing; a colour drawable becomes 1x1.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 drops any transparency; NO_WRAP keeps the Base64 text on one line.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The picture file at the path, Base64-encoded; "" when it can't be read.
     */
    public static String encodeFile(String path) {
        try {
            // The whole file is read into memory; an empty file also gives "", the same as a read
            // failure.
            return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
        } catch (IOException e) {
            AppLogger.logException("AppUtils", e);
            return "";
        }
    }

    /**
     * The drivers' offers of a trip, from their JSON array.
     */
    public static ArrayList<DriverOffer> toList(String json) {
        // Gson returns null for a null or empty string and throws JsonSyntaxException on malformed
        // JSON.
        return new Gson().fromJson(json, new TypeToken<ArrayList<DriverOffer>>() {
        }.getType());
    }

    /**
     * A day of the month with its English suffix: 1st, 2nd, 3rd, 4th ... 11th, 12th, 13th, 21st.
     */
    public static String formatDay(int day) {
        // The check uses day % 100, so 11, 12, 13 and 111 to 113 take "th" while 21 and 101 take
        // "st"; negative numbers also fall through to "th".
        if (day % 100 >= 11 && day % 100 <= 13) {
            return day + "th";
        }
        switch (day % 10) {
            case 1:
                return day + "st";
            case 2:
                return day + "nd";
            case 3:
                return day + "rd";
            default:
                return day + "th";
        }
    }

    /**
     * The distance unit of a city: 1 kilometres, otherwise miles.
     */
    public static String getUnitName(Context context, int unit) {
        // Only code 1 gives kilometres; 0, 2 or any other value gives miles.
        return context.getString(unit == 1 ? R.string.unit_km : R.string.unit_mile);
    }

    /**
     * The sign of a currency code ("INR" gives "₹"); the code itself when it is not a known one.
     */
    public static String getCurrencySymbol(Context context, String currencyCode) {
        try {
            // getInstance throws IllegalArgumentException for an unknown code and
            // NullPointerException for null; both are caught, so the input itself, null included,
            // comes back.
            return java.util.Currency.getInstance(currencyCode).getSymbol(java.util.Locale.ENGLISH);
        } catch (RuntimeException e) {
            return currencyCode;
        }
    }
}
