/*
 * Checked text view that applies a HelveticaNeue typeface from the app's assets during
 * construction. The constructor calls readAttributes, which obtains the font-view styled
 * attributes, runs loadTypeface and recycles the attributes afterwards. A load failure is logged
 * and the view keeps its inherited typeface.
 */
package com.belnotec.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import app.util.AppLogger;
import resources.StyleableAttrs;

public class MyFontCheckedTextView extends AppCompatCheckedTextView {

    private Typeface typeface;
    public MyFontCheckedTextView(Context context, AttributeSet attrs) {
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
     * Loads the asset once per instance; on any exception it logs, returns false and never reaches
     * setTypeface.
     */
    private boolean loadTypeface(Context context) {
        try {
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue.ttf");
            }
        } catch (Exception e) {
            AppLogger.logException("MyFontCheckedTextView",e);
            return false;
        }
        setTypeface(typeface);
        return true;
    }
}
