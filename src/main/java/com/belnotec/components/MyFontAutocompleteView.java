/*
 * Autocomplete text field that applies a Regular typeface from the app's assets as soon as the
 * superclass constructor returns. The constructor passes its attributes to readAttributes, which
 * obtains the font-view styled attributes, calls loadTypeface and only then recycles them. If the
 * asset cannot be loaded, the error is logged and the field keeps its inherited typeface.
 */
package com.belnotec.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import app.util.AppLogger;
import resources.StyleableAttrs;

public class MyFontAutocompleteView extends AppCompatAutoCompleteTextView {

    /**
     * Holds the loaded font for this view; it stays null if the asset load throws.
     */
    private Typeface typeface;

    public MyFontAutocompleteView(Context context, AttributeSet attrs) {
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
     * Returns true once setTypeface has run; any exception from the asset load is logged, returns
     * false and skips setTypeface, so the current font is left untouched.
     */
    private boolean loadTypeface(Context context) {
        try {
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Metropolis-Regular.otf");
            }
        } catch (Exception e) {
            AppLogger.logException("MyFontAutocompleteView",e);
            return false;
        }
        setTypeface(typeface);
        return true;
    }
}
