/*
 * Button that applies a Regular typeface from the app's assets while it is being constructed. The
 * constructor hands the attributes to readAttributes, which obtains the font-view styled
 * attributes, calls setCustomFont and then recycles them. A failed asset load is logged and the
 * button keeps its default typeface.
 */
package com.belnotec.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import app.util.AppLogger;
import resources.StyleableAttrs;

public class MyFontButton extends AppCompatButton {
    private Typeface customTypeface;

    public MyFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, StyleableAttrs.fontView);
        // The attribute is read but not used; the font below is fixed.
        typedArray.getString(0);
        setCustomFont(context);
        typedArray.recycle();
    }

    /**
     * Reads the asset only while customTypeface is null; an exception returns before setTypeface,
     * so a failed load never clears the button's current font.
     */
    private void setCustomFont(Context context){
        try {
            if (customTypeface == null) {
                customTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Metropolis-Regular.otf");
            }
        } catch (Exception e) {
            AppLogger.logException("MyFontButton",e);
            return;
        }
        setTypeface(customTypeface);
    }
}
