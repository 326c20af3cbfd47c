/*
 * Material text input field that loads a Regular typeface from the app's assets and applies it
 * during construction, through readAttributes then loadTypeface before recycling the styled
 * attributes. It also overrides selection handling so the caret can be held at the end of the
 * text. If the asset cannot be read, the error is logged and the default typeface stays.
 */
package com.belnotec.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import app.util.AppLogger;
import resources.StyleableAttrs;

import com.google.android.material.textfield.TextInputEditText;

public class MyFontEdittextViewW extends TextInputEditText {

    private Typeface typeface;
    /**
     * While true, any selection the user makes is replaced by a caret at the end of the text;
     * while false, selection handling is the superclass's.
     */
    private boolean cursorAtEnd;

    public MyFontEdittextViewW(Context context, AttributeSet attrs) {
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
     * Reads the asset only while typeface is null; an exception is logged and returns false before
     * setTypeface runs.
     */
    private boolean loadTypeface(Context context) {
        try {
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Metropolis-Regular.otf");
            }
        } catch (Exception e) {
            AppLogger.logException("MyFontEdittextView",e);
            return false;
        }
        setTypeface(typeface);
        return true;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        CharSequence text = getText();
        if (text != null && cursorAtEnd) {
            setSelection(text.length());
        } else {
            super.onSelectionChanged(selStart, selEnd);
        }
    }
}
