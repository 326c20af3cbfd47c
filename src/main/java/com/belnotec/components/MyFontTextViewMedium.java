/*
 * Text view that applies a Medium typeface from the app's assets as it is constructed. The
 * constructor calls readAttributes, which obtains the font-view styled attributes, calls
 * loadTypeface and then recycles them. If the asset load fails, the error is logged and the view
 * keeps its inherited typeface.
 */
package com.belnotec.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.AppLogger;
import resources.StyleableAttrs;

public class MyFontTextViewMedium extends AppCompatTextView {

    private Typeface typeface;

    public MyFontTextViewMedium(Context context, AttributeSet attrs) {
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
     * Creates the Medium font only while typeface is null; any exception is logged and returns
     * false before setTypeface.
     */
    private boolean loadTypeface(Context context) {
        try {
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Metropolis-Medium.otf");
            }
        } catch (Exception e) {
            AppLogger.logException("MyFontTextViewMedium",e);
            return false;
        }
        setTypeface(typeface);
        return true;
    }
}
