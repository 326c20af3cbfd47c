/*
 * Text view for titles that applies a SemiBold typeface from the app's assets during construction.
 * The constructor calls readAttributes, which obtains the font-view styled attributes, calls
 * loadTypeface and recycles them afterwards. A failed asset load is logged and the view keeps its
 * inherited typeface.
 */
package com.belnotec.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.AppLogger;
import resources.StyleableAttrs;

public class MyTitleFontTextView extends AppCompatTextView {

    private Typeface typeface;

    public MyTitleFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, StyleableAttrs.fontView);
        // The attribute is read but not used; the font below is fixed.
        typedArray.getString(0);
        loadTypeface(context);
        typedArray.recycle();
    }

    /**
     * Loads the SemiBold asset once per instance; on any exception it logs, returns false and
     * skips setTypeface.
     */
    private boolean loadTypeface(Context context) {
        try {
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Metropolis-SemiBold.otf");
            }
        } catch (Exception e) {
            AppLogger.logException("MyTitleFontTextView",e);
            return false;
        }
        setTypeface(typeface);
        return true;
    }
}
