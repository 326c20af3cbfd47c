/*
 * Chronometer that draws its text in a medium-weight font loaded from the app's assets when it is
 * inflated from XML.
 */
package com.belnotec.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Chronometer;

import resources.StyleableAttrs;

import app.util.AppLogger;

public class CustomChronometer extends Chronometer {
    private Typeface typeface;

    public CustomChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    /**
     * Apply attributes.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    private void applyAttributes(final Context context, final AttributeSet attrs) {
        // The styled attributes are read and then recycled in the same call; the font applied does
        // not depend on them.
        final TypedArray array = context.obtainStyledAttributes(attrs, StyleableAttrs.attrs);
        array.getString(0);
        loadCustomFont(context);
        array.recycle();
    }
    /**
     * Loads the asset font at most once per instance; if loading throws, the error is logged,
     * false is returned and the default typeface stays.
     */
    private boolean loadCustomFont(final Context context) {
        try {
            if(typeface==null)
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Metropolis-Medium.otf");
        } catch (Exception e) {
            AppLogger.logException("Chronometer", e);
            return false;
        }

        setTypeface(typeface);
        return true;
    }
}
